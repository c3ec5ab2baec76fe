/*
 * Talks to the church-app web API in three asynchronous flows: setup fetches a JSON settings reply
 * and keeps its "constants" map, loadStructure downloads a structure document, and resolveAppKey
 * asks the setup endpoint which structure URL belongs to a given app key. Each flow builds a URL,
 * starts an AsyncHttpDownloader, and its callback routes the bytes or the exception to a private
 * handler that reports to the caller's delegate. Setup and structure share one failure counter and
 * server index: each failure advances and retries, each success resets them. loadStructure only
 * wraps its URL once a setup has stored a wrapper_url constant.
 */
package com.lanmetra.thechurchapp.api;

import android.util.Log;

import com.lanmetra.thechurchapp.Analytics;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.AsyncHttpDownloaderCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Lanmetra {
	
	private static Lanmetra instance = null;
	/**
	 * Created on first call; every caller shares this one object, so the failure counter, server
	 * index and constants are common to all flows.
	 */
	public static Lanmetra getInstance() {
		if (instance == null) {
			instance = new Lanmetra();
		}
		return instance;
	}
	
	/**
	 * Eleven placeholders filled in order by getSetupUrl; the first takes a server name from
	 * apiServers, and key joins the API key and app key with an underscore.
	 */
	private static final String setupCallFormat = "https://%s.churchapps.example/apps/%s/setup?device=%s&v=android_tca_%s&uid=%s&launches=%d&appkey=%s&key=%s_%s&os_v=%s&date=%s";
	/**
	 * The API's address, "%s" standing for the server name. The system property lanmetra.apiHost
	 * points it elsewhere, such as a stand-in on this machine.
	 */
	private static final String API_HOST = "https://%s.churchapps.example";
	private static final String SETUP_TASK = "lanmetra_setup";	
	/**
	 * Filled by getStructureUrl: the first placeholder takes the whole wrapper_url constant, not a
	 * server name, so this URL never depends on apiServerIndex.
	 */
	private static final String structureCallFormat = "%s?destination=%s&device=%s&v=android_tca_%s&uid=%s&appkey=%s&key=%s_%s&os_v=%s&date=%s";
	/**
	 * Tried in order on failure; the length is also the number of failures a flow absorbs before
	 * it gives up.
	 */
	private final static String[] apiServers = {"api", "api1", "api2"};
	/**
	 * Static and shared; the constructor sets it to UTC, so the Z suffix renders as +0000 for URLs
	 * built after getInstance.
	 */
	private static SimpleDateFormat dateParameterFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	private int apiServerIndex = 0;
	/**
	 * Boxed, but resetFailureCount in the constructor sets it before any handler unboxes it with
	 * !isOffline.
	 */
	private Boolean isOffline;
	private int failureCount = 0;
	/**
	 * Collects keys from every successful setup; put overwrites existing entries and nothing
	 * clears the map.
	 */
	private HashMap<String, String> constants;
	private Analytics analytics = null;
	
	/**
	 * Needs TheChurchApp's context to be ready, since analytics comes from it and supplies the
	 * launch count in setup URLs.
	 */
	private Lanmetra() {
		resetFailureCount();
		
		dateParameterFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// managers
		analytics = ((TheChurchApp)TheChurchApp.getContext()).getAnalytics();
		constants = new HashMap<String, String>();
		
		Log.d("Lanmetra", "android.os.Build.DEVICE: " + android.os.Build.DEVICE);
		Log.d("Lanmetra", "android.os.Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
		Log.d("Lanmetra", "android.os.Build.MODEL: " + android.os.Build.MODEL);
		Log.d("Lanmetra", "android.os.Build.PRODUCT: " + android.os.Build.PRODUCT);
		Log.d("Lanmetra", "android.os.Build.BRAND: " + android.os.Build.BRAND);
		Log.d("Lanmetra", "android.os.Build.DISPLAY: " + android.os.Build.DISPLAY);
		Log.d("Lanmetra", "android.os.Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
	}
	
	public void reset() {
		resetFailureCount();
	}
	
	/**
	 * The URL is rebuilt with the current apiServerIndex on every call, so a retry from
	 * HandleSetupException reaches the next server name.
	 */
	public void setup(final SetupDelegate delegate) {
		String url = getSetupUrl();
		Log.d("Lanmetra", "Making API setup call: " + url);
		
		final Lanmetra lanmetra = this;
		AsyncHttpDownloader downloader = new AsyncHttpDownloader(new AsyncHttpDownloaderCallback() {
			@Override
			public void Handle(byte[] responseBytes) {
				// Decoded with the platform default charset.
				String json = new String(responseBytes);
				lanmetra.HandleSetup(json, delegate);
			}

			@Override
			public void HandleException(Exception e) {
				lanmetra.HandleSetupException(e, delegate);
			}
		});
		
	    downloader.executeWithRedirectResolution(TheChurchApp.getContext(), url);
	}
	
	public void loadStructure(final String structureUrl, final StructureDelegate delegate) {
		// A null or empty URL takes the failure path, not a direct error: with three server names
		// it recurses until failureCount reaches 3, then StructureLoadError is delivered, all
		// within this call.
		if (structureUrl == null || structureUrl.equals("")) {
			HandleStructureException(new Exception("Structure URL cannot be empty!"), structureUrl, delegate);
		} else {
			final String url = getStructureUrl(structureUrl);
			Log.d("Lanmetra", "Making API structure call: " + url);
			
			final Lanmetra lanmetra = this;
			AsyncHttpDownloader downloader = new AsyncHttpDownloader(new AsyncHttpDownloaderCallback() {
				@Override
				public void Handle(byte[] responseBytes) {
					String json = new String(responseBytes);
					lanmetra.HandleStructure(json, delegate);
				}

				@Override
				public void HandleException(Exception e) {
					// Retry with the unwrapped URL so it is wrapped only once
					lanmetra.HandleStructureException(e, structureUrl, delegate);
				}
			});
			
		    downloader.executeWithRedirectResolution(TheChurchApp.getContext(), url);
		}

	}
	
	/**
	 * Uses the setup endpoint with the given key in place of the default one; failures go straight
	 * to the delegate without touching the failure counter or server index.
	 */
	public void resolveAppKey(final String appKey, final AppKeyResolutionDelegate delegate) {
		String url = getSetupUrl(appKey);
		
		final Lanmetra lanmetra = this;
		AsyncHttpDownloader downloader = new AsyncHttpDownloader(new AsyncHttpDownloaderCallback() {
			@Override
			public void Handle(byte[] responseBytes) {
				String json = new String(responseBytes);
				lanmetra.handleAppKeyResolved(json, appKey, delegate);
			}

			@Override
			public void HandleException(Exception e) {
				delegate.AppKeyResolutionError(e);
			}
		});
		
	    downloader.executeWithRedirectResolution(TheChurchApp.getContext(), url);
	}
	
	private void HandleSetup(String result, SetupDelegate delegate) {
		try {
			// Reset before parsing, so a malformed reply ends the cycle: it is reported once
			// through SetupLoadError and not retried.
			resetFailureCount();
			
			ParseJSONResponse(result);
			
			delegate.SetupLoaded(constants.get("structure_url"));
		} catch (JSONException e) {
			delegate.SetupLoadError(e);
		}
	}	
	
	private void HandleSetupException(Exception e, SetupDelegate delegate) {
		// Failure count tracking and switching of servers
		apiCallFailed();
		
		// Example: the first failure moves from api to api1 and retries, the second to api2 and
		// retries, the third sets isOffline and reports, so a cycle makes at most three requests.
		if (!isOffline) {
			// Retry
			setup(delegate);
		} else {
			// Give up .. offline
			delegate.SetupLoadError(e);
		}
	}
	
	private void HandleStructure(String result, StructureDelegate delegate) {
		Log.d("Lanmetra", "Structure downloaded: \n" + result);
		resetFailureCount();
		delegate.StructureLoaded(result);
	}
	
	private void HandleStructureException(Exception e, String url, StructureDelegate delegate) {
		
		Log.d("Lanmetra", "Structure failed to download: " + url + " ERROR: " + e.toString());
		
		// Failure count tracking and switching of servers
		apiCallFailed();
		
		// Switching servers does not change the structure URL, so the retry requests the same
		// address; the counter only caps the attempts at three.
		if (!isOffline) {
			// Retry
			loadStructure(url, delegate);
		} else {
			// Give up .. offline
			delegate.StructureLoadError(e);
		}
	}
	
	/**
	 * getJSONObject throws JSONException when constants is missing or not an object, which
	 * HandleSetup turns into SetupLoadError.
	 */
	private void ParseJSONResponse(String result) throws JSONException
	{
		// Create the root JSONObject from the JSON string.
		JSONObject responseObject = new JSONObject(result);

		// constants
		JSONObject jsonConstants = responseObject.getJSONObject("constants");
		if (jsonConstants != null && constants != null) {
			ParseConstants(jsonConstants);
		}
	}
	
	/**
	 * The structure_url check runs after merging, against the whole accumulated map rather than
	 * this reply alone.
	 */
	private void ParseConstants(JSONObject json) throws JSONException {
		// Loop through the JSONObjects.
		Iterator<?> jsonIterator = json.keys();
		while (jsonIterator.hasNext()) {
			String key = (String) jsonIterator.next();
			String value = json.getString(key);
			constants.put(key, value);
		}
		
		if (!constants.containsKey("structure_url")) {
			throw new JSONException("Setup result does not contain structure_url");
		}
	}
	
	/**
	 * Counts a failure and either advances to the next server name or, once failures reach the
	 * number of servers, marks the API offline; the modulo keeps the index inside apiServers.
	 */
	private void apiCallFailed() {
		int totalServers = apiServers.length;
		failureCount++;
		if (totalServers <= failureCount) {
			isOffline = true; 
		} else {	
			apiServerIndex = (apiServerIndex + 1) % totalServers;
		}	
	}
	
	/**
	 * Called from the constructor, reset() and each successful setup or structure download, so the
	 * next cycle starts at the first server.
	 */
	private void resetFailureCount() {
		failureCount = 0;	
		apiServerIndex = 0; 
		isOffline = false;
	}	
	
	// /////////////////////////////////////////////////////////////////
	// Private helper methods
	// /////////////////////////////////////////////////////////////////
	
	private String getSetupUrl() {
		return getSetupUrl("YOUR_APP_KEY");
	}
	
	/**
	 * The property replaces the host inside the format string, so a replacement must keep exactly
	 * one %s; otherwise the arguments shift, the %d for launches receives a string and
	 * String.format throws.
	 */
	private String getSetupUrl(String appKey) {
		// Set required parameters
		String formatted = String.format(setupCallFormat.replace(API_HOST, System.getProperty("lanmetra.apiHost", API_HOST)),
				apiServers[apiServerIndex],		// %1$s = API server 
				appKey,							// %2$s = Application Key
				android.os.Build.PRODUCT,		// %3$s = Device name .. HTC_DROID_OREO
				"1.10.2",						// %4$s = Version name
				AppUtil.getOrCreateUID(),		// %5$s = UID .. 123456
				analytics.getAppLaunches(),		// %6$d = Launches .. 14
				appKey,							// %7$s = Application Key
				"YOUR_API_KEY",					// %8$s = API Key
				appKey,							// %9$s = Application Key
				android.os.Build.VERSION.RELEASE, // %10$s = OS Version .. 2.1
				getDateForApi());				// %11$s = Date
		
		// Applied after formatting so the default app key in the path and key parameters is
		// swapped for the running instance's key.
		return addReferrerKeyToUrlIfNecessary(formatted);
	}
	
	/**
	 * Encodes the whole destination as one query value, so its own ? and & do not split the
	 * wrapper URL; Java always supports UTF-8, so the catch does not run in practice.
	 */
	private String encodeUrl(String url) {
		String encoded = url;
		try {
			encoded = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return encoded;
	}
	
	/**
	 * Without a wrapper_url constant the URL comes back untouched, with no referrer key added.
	 */
	private String getStructureUrl(String structureUrl) {
		
		// Check that we have a local wrapper URL for add'l processing
		if (constants.get("wrapper_url") != null) {
			// Build wrapper for local information .. 
			String formatted = String.format(structureCallFormat,
					constants.get("wrapper_url"),	// %1$s = Wrapper URL 
					encodeUrl(structureUrl),		// %2$s = destination
					android.os.Build.PRODUCT,		// %3$s = Device name .. HTC_DROID_OREO
					"1.10.2",						// %4$s = Version name
					AppUtil.getOrCreateUID(),		// %5$s = UID .. 123456
					"YOUR_APP_KEY",					// %6$s = Application Key
					"YOUR_API_KEY",					// %7$s = API Key
					"YOUR_APP_KEY",					// %8$s = Application Key
					android.os.Build.VERSION.RELEASE, // %9$s = OS Version .. 2.1
					getDateForApi());				// %10$s = Date
			
			structureUrl = addReferrerKeyToUrlIfNecessary(formatted);
		}
		
		return structureUrl;
		
	}
	
	private String parseAppInfoForStructureUrl(String response) {
		String structureUrl = null;
		
		AppInfoParser parser = new AppInfoParser();
		AppInfo appInfo = parser.parse(response);
		
		if (appInfo != null && appInfo.structureUrl != null) {
			structureUrl = appInfo.structureUrl;
		}
		
		return structureUrl;
	}
	
	/**
	 * An empty structure URL counts as a failure just as a missing one does.
	 */
	private void handleAppKeyResolved(String response, String appKey, AppKeyResolutionDelegate delegate) {
		String error = null;
		
		String structureUrl = parseAppInfoForStructureUrl(response);
		if (structureUrl != null && !structureUrl.equals("")) {
			delegate.AppKeyResolved(structureUrl, appKey);
		} else {
			error = "Failed to parse App Info for App Key: " + appKey;
			delegate.AppKeyResolutionError(new Exception(error));
		}		
	}
	
	/*
	 * If we're launching an application other than TCA, the URL should have a "referrerkey" query string parameter
	 */
	private String addReferrerKeyToUrlIfNecessary(String url) {
		// Example: with an instance key K, each default-key occurrence becomes K and &referrerkey=
		// plus the default key is appended, or ?referrerkey= if there was no query yet; with no
		// instance, or the default key, the URL is unchanged.
		String resultUrl = url;
		
		ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
		if (appInstance != null && !appInstance.getAppKey().equals("YOUR_APP_KEY")) {
			resultUrl = resultUrl.replace("YOUR_APP_KEY", appInstance.getAppKey());
			resultUrl = String.format("%s%sreferrerkey=%s", resultUrl, (resultUrl.contains("?") ? "&" : "?"), "YOUR_APP_KEY");
		}
		
		return resultUrl;
	}
	
	/**
	 * Taken per call, so each request carries the moment its URL was built.
	 */
	private String getDateForApi() {
		Date now = AppUtil.now();
		String formattedDate = dateParameterFormat.format(now);
		return formattedDate;
	}
	
}
