/*
 * Static helpers over the application context: package version lookups, current time and seconds
 * conversion, a persistent random install ID kept in SharedPreferences, soft keyboard control, and
 * launching toasts, alerts, the browser, the dialer or an email chooser. The intent helpers catch
 * any exception from starting the activity and show a toast instead, so callers get no error back.
 */
package com.lanmetra.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.gracetoyou.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class AppUtil {
	
	public static final String UNIQUE_ID_KEY = "app_install_uid";		// The key that stores the unique application id in SharedPreferences

	public static Context getContext() {
		return TheChurchApp.getContext();
	}
	
	// Application Info
	public static String getSDKVersion() {
		return android.os.Build.VERSION.SDK;		// deprecated
	}
	
	/**
	 * Returns the integer version code as text, or "Unavailable" if the package manager cannot
	 * find this app's own package.
	 */
	public static String getVersionCode() {
		PackageManager manager = getContext().getPackageManager();
		String packageName = getContext().getPackageName();
		String version;
		try {
		    PackageInfo info = manager.getPackageInfo(packageName, 0);
		    version = Integer.toString(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		    version = "Unavailable";
		    Log.e("VersionCode", e.toString());
		}
		return version;
	}
	
	public static String getVersionName() {
		PackageManager manager = getContext().getPackageManager();
		String packageName = getContext().getPackageName();
		String version;
		try {
		    PackageInfo info = manager.getPackageInfo(packageName, 0);
		    version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    version = "Unavailable";
		    Log.e("VersionCode", e.toString());
		}
		return version;
	}
	
	public static String getApplicationPackageName() {
		return getContext().getPackageName();
	}
	
	public static Date now() {
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		
		return date;
	}
	
	/**
	 * In milliseconds
	 */
	public static long getTimestamp() {
		return now().getTime();
	}
	
	public static long getTimestampSeconds() {
		return getSeconds(getTimestamp());
	}
	
	/**
	 * Converts timestamp in ms to s.
	 */
	public static long getSeconds(long timestamp) {
		// Rounds to the nearest second, halves up: 1499 ms gives 1 and 1500 ms gives 2.
		return Math.round(timestamp / 1000.0);
	}
	
	/**
	 * Gets a UID and generates it if unavailable.
	 */
	public static String getOrCreateUID() {
		// A stored value below 1, including the default 0 when the key is absent, counts as
		// missing.
		SharedPreferences prefs = TheChurchApp.getSharedPreferences();
		
		long uid = prefs.getLong(UNIQUE_ID_KEY, 0);
		
		if (uid < 1)
		{
			// Written only in this branch, so a stored positive UID is kept for the life of the
			// preferences.
			uid = generateUID();
			
			// If UID has not been generated yet, save the new one.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(UNIQUE_ID_KEY, uid);
			// commit writes synchronously, so the ID is persisted before it is returned.
			editor.commit();
		}
		
		return String.valueOf(uid);
	}
	
	/**
	 * Generates a random UID from a random int.
	 */
	private static long generateUID() {
		Random random = new Random();
		// Gives 0 to 2147483647, except that Math.abs leaves Integer.MIN_VALUE negative; a result
		// below 1 is saved but replaced on the next getOrCreateUID call.
		long uid = Math.abs(random.nextInt());
		return uid;
	}
	
	public static void setFirstResponder(EditText editText, Context context) {
		if (null != editText) {
			InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT is a soft request, so the system may decline to show the keyboard.
			mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);		
		}
	}
	
	public static void hideSoftKeyboard(EditText editText, Context context) {
			if (null != editText) {
				InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);		
			
			// TYPE_NULL stops the field from asking for a soft keyboard; nothing here restores the
			// previous input type.
			editText.setInputType(InputType.TYPE_NULL);
			}
	}
	
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void debugToast(String text) {
		debugToast(TheChurchApp.getContext(), text);
	}
	
	public static void debugToast(Context context, String text) {
	}
	
	public static void showAlert(Context context, String title,String text){
		// The dialog has a title and message but no buttons.
		AlertDialog.Builder AlertBox=new AlertDialog.Builder(context);
		AlertBox.setTitle(title); 
		AlertBox.setMessage(text);
		AlertBox.create().show();
	}
	
	public static void launchBrowser(Context context, URL url) {
		try {
			// A null URL throws inside this try and ends in the toast, as does a device with no
			// app for ACTION_VIEW.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url.toExternalForm()));
	
			context.startActivity(intent);
		} catch (Exception e) {
			showToast(context, "Could not launch browser");
			Log.e("AppUtil", "Intent calling external browser failed", e);
		}
	}
	
	public static void launchBrowser(Context context, String url) {
		URL webpage = null;
		try {
			// On a malformed string webpage stays null, and the URL overload then shows its
			// failure toast.
			webpage = new URL(url);
		} catch (MalformedURLException e) {
			// Suppress error
			Log.e("AppUtil", "Malformed URL", e);
		}
		launchBrowser(context, webpage);
	}
	
	public static void callPhoneNumber(Context context, String phone) {
		// Remove everything but digits
		phone = phone.replaceAll("\\D", "");
		
		try {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + phone));
			context.startActivity(intent);
		} catch (Exception e) {
			showToast(context, context.getString(R.string.error_cannot_place_call));
			Log.e("AppUtil", "Call failed to " + phone, e);
		}
	}
	
	public static void shareEmail(Context context, String subject, String body) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			// A null subject or body is left out of the intent rather than sent as an empty extra.
			if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (body != null) {
				intent.putExtra(Intent.EXTRA_TEXT, body);
			}
			intent.setType("plain/text");
			// The chooser lists apps that accept this send intent, titled from the email_chooser
			// string.
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser)));
		} catch (Exception e) {
			showToast(context, "Could not launch email application");
			Log.e("AppUtil", "Could not send email", e);
		}
	}

}
