/*
 * Every app test extends this class. A static block starts the server once per JVM. A @Before
 * method, run before each test, points the host setting at that server, resets the API client,
 * mounts storage and wires a Robolectric AudioPlayerService so that bindService hands out its
 * binder. Helpers let tests register playable media and drive the main looper, either one task at
 * a time or until a condition holds.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import com.lanmetra.stubs.ApiServer;
import com.lanmetra.thechurchapp.api.Lanmetra;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for the app's tests: the stand-in server (api, api1 and api2) with the
 * setting pointed at it, mounted storage, the audio service handed to bindService, and the JDK's
 * parser where the device's native one is missing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public abstract class AppTestBase
{
	protected static final ApiServer server = new ApiServer("api", "api1", "api2");
	static
	{
		server.start();
	}
	
	protected Application app;
	protected AudioPlayerService service;
	
	@Before
	public void setUpHost()
	{
		app = RuntimeEnvironment.getApplication();
		System.setProperty("lanmetra.apiHost", server.hostSetting());
		// As leaving FailureActivity does, so that each test's calls start at the first server
		Lanmetra.getInstance().reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class);
		service = controller.get();
		// Any bindService call for AudioPlayerService receives this instance's binder, so the app
		// and the test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
		controller.create();
	}
	
	protected String content(String path)
	{
		return server.baseUrl() + "/content/" + path;
	}
	
	/** Lets the media player prepare the source, as a device would: duration in ms. */
	protected static void registerMedia(String source, int durationMs)
	{
		// The 0 is the preparation delay, so a prepare finishes as soon as the looper runs its due
		// tasks.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}
	
	/** Delivers the main looper's tasks one at a time until the condition holds. */
	protected static void step(Callable<Boolean> condition) throws Exception
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 3000 rounds; an idle looper sleeps 1 ms so background threads can post, and
		// otherwise exactly one task runs, letting a test stop at a passing state such as
		// Preparing.
		for (int i = 0; i < 3000 && !condition.call(); i++)
		{
			if (looper.isIdle())
				Thread.sleep(1);
			else
				looper.runOneTask();
		}
		assertTrue(condition.call());
	}
	
	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Waits about ten seconds at most: each round runs every due task, checks the condition,
		// then sleeps 10 ms.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("Timed out waiting");
	}
}
