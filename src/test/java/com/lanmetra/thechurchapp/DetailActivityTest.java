/*
 * Opens DetailActivity on feeds from the server and checks the texts, the artwork, which of the
 * six play containers show for each kind of source, sharing, links to other screens, the live
 * countdown, the error state, the options menu, and the hand-off to the audio and video players.
 * The open helper waits until the loading view is gone, so each check sees a loaded screen. The
 * live-timing test parses XML directly and needs no activity.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

public class DetailActivityTest extends AppTestBase
{
	/**
	 * This order sets the order of the names that shownButtons returns, which the assertions
	 * compare as lists.
	 */
	private static final int[] BUTTONS = { R.id.detail_play_audio_full_container, R.id.detail_play_audio_full_download_container,
			R.id.detail_play_audio_half_container, R.id.detail_play_audio_half_download_container,
			R.id.detail_play_video_half_container, R.id.detail_play_video_full_container };
	
	@Test
	public void showsTheItemAndOpensItsButtonsTargets() throws Exception
	{
		final DetailActivity detail = open(feed("YOUR_APP_KEY/sermon.xml"));
		
		assertEquals("Grace for Every Day", text(detail, R.id.detail_title));
		assertEquals("Pastor Ruth Mills", text(detail, R.id.detail_subtitle));
		assertEquals("Sunday Morning Service", text(detail, R.id.detail_alt1));
		assertEquals("Romans 5:1-11", text(detail, R.id.detail_alt2));
		assertEquals("Series: Living Hope", text(detail, R.id.detail_alt3));
		assertTrue(text(detail, R.id.detail_description).startsWith("How grace meets us"));
		final ImageView artwork = (ImageView)detail.findViewById(R.id.detail_artwork);
		// The loader shows a placeholder first; waiting until the drawable is a bitmap 32 pixels
		// wide tells that the downloaded artwork has replaced it.
		waitFor(() -> width(artwork.getDrawable()) == 32);
		assertEquals(Arrays.asList("detail_play_audio_half_download_container", "detail_play_video_half_container"), shownButtons(detail));
		
		((ViewGroup)detail.findViewById(R.id.detail_sharing)).getChildAt(0).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Grace for Every Day", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		
		// The views with these ids open the item's linked entries, each checked by its screen
		// class and feed address.
		detail.findViewById(1200).performClick();
		assertOpened(detail, DetailActivity.class, content("YOUR_APP_KEY/video-only.xml"));
		detail.findViewById(1300).performClick();
		assertOpened(detail, EventActivity.class, content("YOUR_APP_KEY/event.xml"));
	}
	
	@Test
	public void showsTheButtonsOfItsSources() throws Exception
	{
		assertEquals(Arrays.asList("detail_play_audio_full_download_container"), shownButtons(open(feed("YOUR_APP_KEY/audio-only.xml"))));
		assertEquals(Arrays.asList("detail_play_video_full_container"), shownButtons(open(feed("YOUR_APP_KEY/video-only.xml"))));
	}
	
	@Test
	public void countsDownToAFutureLiveItemAndConcludesAPastOne() throws Exception
	{
		DetailActivity live = open(feed("YOUR_APP_KEY/live.xml"));
		String first = text(live, R.id.detail_countdown);
		// Only the hours and minutes are fixed; the seconds depend on how long setup took.
		assertTrue(first, first.matches("Event begins in 23h 59m \\d+s"));
		assertEquals(Collections.emptyList(), shownButtons(live));
		// The test both sleeps a real second and advances the looper a second, so the next tick
		// runs and produces different text.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String next = text(live, R.id.detail_countdown);
		assertNotEquals(first, next);
		assertTrue(next, next.matches("Event begins in 23h 59m \\d+s"));
		
		DetailActivity past = open(feed("YOUR_APP_KEY/past.xml"));
		assertEquals("Event Concluded", text(past, R.id.detail_countdown));
		assertEquals(Collections.emptyList(), shownButtons(past));
	}
	
	@Test
	public void showsDataErrorWhenTheFeedFails() throws Exception
	{
		DetailActivity detail = open(feed("YOUR_APP_KEY/missing.xml"));
		
		// isShown is true only when the view and all its ancestors are visible, so the error view
		// must really replace the content.
		assertTrue(detail.findViewById(R.id.stateful_error).isShown());
		assertEquals("Data Error", text(detail, R.id.error_title));
		assertFalse(detail.findViewById(R.id.content_view).isShown());
	}
	
	@Test
	public void menuListsTheVisibleSectionsAndOpensTheChosenOne() throws Exception
	{
		// StartActivity opens its first screen asynchronously, so the test waits for the started
		// intent and then opens it itself.
		final ShadowActivity launcher = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
		final Intent[] first = new Intent[1];
		waitFor(() -> (first[0] = launcher.getNextStartedActivity()) != null);
		DetailActivity detail = open(first[0]);
		
		Menu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
		{
			titles.add(menu.getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("Sermons", "Christmas Eve Live", "Events"), titles);
		
		// Index 2 is Events, which opens the event feed in EventActivity.
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(2));
		assertOpened(detail, EventActivity.class, content("YOUR_APP_KEY/event.xml"));
	}
	
	@Test
	public void playButtonPlaysTheTrackInNowPlaying() throws Exception
	{
		// Registered before the click so the player can prepare the track.
		playable(content("media/sermon.mp3"));
		DetailActivity detail = open(feed("YOUR_APP_KEY/audio-only.xml"));
		
		detail.findViewById(R.id.detail_play_audio_full_download_container).findViewById(R.id.detail_play_audio_button_action_main).performClick();
		Intent nowPlaying = shadowOf(detail).getNextStartedActivity();
		assertEquals(NowPlayingActivity.class.getName(), nowPlaying.getComponent().getClassName());
		// NowPlayingActivity is built from the captured intent, the way the system would launch
		// it.
		Robolectric.buildActivity(NowPlayingActivity.class, nowPlaying).setup();
		final AudioPlayer player = AudioPlayer.getInstance();
		waitFor(() -> player.getState() == AudioPlayerState.Started);
		assertEquals(content("media/sermon.mp3"), player.getCurrentAudioTrack().getAudioSource());
	}
	
	@Test
	public void videoButtonOpensTheVideoAndPausesAudio() throws Exception
	{
		final AudioPlayer player = AudioPlayer.getInstance();
		player.play(playable(content("media/sermon.mp3")));
		waitFor(() -> player.getState() == AudioPlayerState.Prepared || player.getState() == AudioPlayerState.Started);
		player.start();
		assertEquals(AudioPlayerState.Started, player.getState());
		
		DetailActivity video = open(feed("YOUR_APP_KEY/video-only.xml"));
		video.findViewById(R.id.detail_play_video_full_container).findViewById(R.id.detail_play_video).performClick();
		Intent view = shadowOf(video).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(content("media/generated/8192.mp4"), view.getDataString());
		// Opening a video pauses the audio that was playing.
		assertEquals(AudioPlayerState.Paused, player.getState());
		
		DetailActivity stream = open(feed("YOUR_APP_KEY/streaming.xml"));
		assertEquals(Arrays.asList("detail_play_video_full_container"), shownButtons(stream));
		stream.findViewById(R.id.detail_play_video_full_container).findViewById(R.id.detail_play_video).performClick();
		view = shadowOf(stream).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A streaming item passes its rtsp address straight to the viewer.
		assertEquals("rtsp://127.0.0.1/live/sunday.sdp", view.getDataString());
	}
	
	@Test
	public void liveItemIsInProgressFromItsStartUntilItsEnd()
	{
		// With no end, an item that began an hour ago counts as in progress, and as neither future
		// nor past.
		MediaDetail open = live(hoursFromNow(-1), null);
		assertTrue(open.isInProgress());
		assertFalse(open.isFutureLiveEvent() || open.isPastLiveEvent());
		MediaDetail running = live(hoursFromNow(-2), hoursFromNow(1));
		assertTrue(running.isInProgress());
		assertFalse(running.isPastLiveEvent());
		// Once its end has passed, the item is past and no longer in progress.
		MediaDetail ended = live(hoursFromNow(-2), hoursFromNow(-1));
		assertFalse(ended.isInProgress());
		assertTrue(ended.isPastLiveEvent());
	}
	
	@Test
	public void unknownNavigationTypeOpensEmptyActivity() throws Exception
	{
		Activity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		// A navigation type that is unknown, as this one is, opens EmptyActivity.
		NavigationHandler.loadHandler("test", new NavigationHandler("podcast", new URL(content("YOUR_APP_KEY/sermon.xml"))), activity);
		assertEquals(EmptyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	private Intent feed(String path)
	{
		return new Intent(app, DetailActivity.class).setData(Uri.parse(content(path)));
	}
	
	private static DetailActivity open(Intent intent) throws Exception
	{
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// setup returns before the feed has loaded; the loading view turning GONE marks the end of
		// loading.
		waitFor(() -> detail.findViewById(R.id.stateful_loading).getVisibility() == View.GONE);
		return detail;
	}
	
	/** Lets the player prepare the URL, and the saved copy an earlier download may have left. */
	private static AudioTrack playable(String url) throws Exception
	{
		AudioTrack track = new AudioTrack();
		track.setAudioUrl(new URL(url));
		registerMedia(url, 60000);
		String saved = AudioTrackDownloadManager.getInstance().getLocalFilePath(track);
		// getLocalFilePath gives null when no saved copy exists, and only then is the second
		// registration skipped.
		if (saved != null) registerMedia(saved, 60000);
		return track;
	}
	
	private static void assertOpened(Activity from, Class<?> screen, String data)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(data, intent.getDataString());
	}
	
	private static List<String> shownButtons(Activity activity)
	{
		List<String> shown = new ArrayList<String>();
		for (int id : BUTTONS)
		{
			if (activity.findViewById(id).isShown()) shown.add(activity.getResources().getResourceEntryName(id));
		}
		return shown;
	}
	
	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
	
	private static int width(Drawable drawable)
	{
		// Gives 0 for any drawable that is not a BitmapDrawable, so a wait on the width keeps
		// going until a bitmap arrives.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable)drawable).getBitmap().getWidth() : 0;
	}
	
	private static MediaDetail live(String start, String end)
	{
		// Builds the smallest media XML needed for live timing, leaving out liveEnd when end is
		// null.
		return new DetailParser().parse("<media><liveStart>" + start + "</liveStart>" + (end == null ? "" : "<liveEnd>" + end + "</liveEnd>") + "</media>");
	}
	
	private static String hoursFromNow(int hours)
	{
		// An ISO-8601 UTC instant cut to whole seconds and moved by the given hours from now;
		// negative hours give past times.
		return Instant.now().plus(hours, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
	}
}
