/*
 * Runs AppUtil against a Robolectric activity and checks what it does. One test calls
 * getOrCreateUID twice and expects the same value, then checks the version name and version code
 * as strings, then checks the intents started by the browser, phone and email helpers. The other
 * test checks that a malformed address shows a toast and starts nothing. Each check takes the next
 * started intent in order, so every helper call must come before the assertions that read its
 * intent.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanmetra.thechurchapp.AppTestBase;
import com.lanmetra.thechurchapp.EmptyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppUtilTest extends AppTestBase
{
	@Test
	public void keepsTheUidReadsTheManifestAndStartsIntents()
	{
		String uid = AppUtil.getOrCreateUID();
		assertEquals(uid, AppUtil.getOrCreateUID());
		assertEquals("1.10.2", AppUtil.getVersionName());
		assertEquals("1", AppUtil.getVersionCode());
		
		Activity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		AppUtil.launchBrowser(activity, "https://church.example/give");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://church.example/give", browser.getDataString());
		AppUtil.callPhoneNumber(activity, "+1 (555) 010-0000");
		// The helper drops the plus sign, spaces, brackets and dashes from the number and adds the
		// tel: scheme.
		assertEquals("tel:15550100000", shadowOf(activity).getNextStartedActivity().getDataString());
		AppUtil.shareEmail(activity, "Subject", "Body");
		// The started intent is a wrapper that holds the send intent in EXTRA_INTENT, so the
		// assertions unwrap it first.
		Intent email = (Intent)shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));
	}
	
	@Test
	public void malformedUrlToastsInsteadOfLaunching()
	{
		Activity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		AppUtil.launchBrowser(activity, "not a url");
		
		// Null here means the helper recorded no activity start at all.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals("Could not launch browser", ShadowToast.getTextOfLatestToast());
	}
}
