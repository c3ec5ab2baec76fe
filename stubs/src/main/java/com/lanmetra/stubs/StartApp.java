// The start example: plays the host's part under Robolectric (not a test; run only by the README's start command).
package com.lanmetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = new ApiServer("api", "api1", "api2");
		server.start();
		System.setProperty("lanmetra.apiHost", server.hostSetting());
		try {
			Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
			Intent next = null;
			for (int i = 0; i < 500 && next == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(launcher).getNextStartedActivity();
			}
			System.out.println("Opened: " + next.getComponent().getClassName() + " " + next.getDataString());
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			for (int i = 0; i < 100; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			print(activity.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	/** Prints the text of every shown TextView (buttons included) in screen order. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
