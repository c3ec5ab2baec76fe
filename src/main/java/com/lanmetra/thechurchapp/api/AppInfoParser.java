/*
 * Pulls the structure URL out of a setup reply's constants object.
 */
package com.lanmetra.thechurchapp.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the setup reply that Lanmetra parses: {"constants": {"structure_url": ...}}.
 */
public class AppInfoParser
{
	/**
	 * Returns null for a reply that is not such JSON; structureUrl stays null when the reply has none.
	 */
	public AppInfo parse(String json)
	{
		try
		{
			// A reply without a constants object throws here and so gives null, as does text that
			// is not JSON.
			JSONObject constants = new JSONObject(json).getJSONObject("constants");
			AppInfo appInfo = new AppInfo();
			appInfo.structureUrl = constants.optString("structure_url", null);
			return appInfo;
		}
		catch (JSONException e)
		{
			Log.e("AppInfoParser", "Could not parse app info", e);
			return null;
		}
	}
}
