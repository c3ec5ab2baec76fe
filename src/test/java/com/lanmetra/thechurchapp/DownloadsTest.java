/*
 * Exercises the shared audio download manager against the local test server. It covers starting a
 * download from the detail screen's cap button and queueing so that only one transfer runs at a
 * time. It also covers cancelling queued and running downloads, the downloads screen's progress
 * and edit rows, playing and deleting completed files, and rebuilding the singleton from saved
 * preferences. Every test uses the same AudioTrackDownloadManager instance, which is why
 * clearDownloads runs on both sides of each test. slowServer adds a server paced by the volatile
 * throttled flag, so a test can hold a transfer mid-way and then release it.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.AppUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends AppTestBase
{
	/** The download manager outlives each test: leave no download behind, and take none over. */
	@Before
	@After
	public void clearDownloads()
	{
		// In-progress downloads are cancelled by their audio source, while completed ones are
		// deleted as tracks. The tests below show that deleting a track removes its file too.
		AudioTrackDownloadManager manager = AudioTrackDownloadManager.getInstance();
		for (AudioTrack track : manager.getInProgressAudioTrackDownloads())
		{
			manager.cancel(track.getAudioSource());
		}
		for (AudioTrack track : manager.getCompletedAudioTrackDownloads())
		{
			manager.delete(track);
		}
	}
	
	@Test
	public void downloadsFromDetailsCap() throws Exception
	{
		final AudioTrackDownloadManager manager = AudioTrackDownloadManager.getInstance();
		// The audio-only feed loads in the background, and the download container turns visible
		// only once it has, hence the wait before the cap is touched.
		Intent intent = new Intent(app, DetailActivity.class).setData(Uri.parse(content("YOUR_APP_KEY/audio-only.xml")));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		final View container = detail.findViewById(R.id.detail_play_audio_full_download_container);
		waitFor(() -> container.getVisibility() == View.VISIBLE);
		View cap = container.findViewById(R.id.detail_play_audio_button_action_cap);
		ViewGroup main = (ViewGroup)detail.findViewById(R.id.detail_main);
		
		// The first click starts the download, and the test expects an animated view as the last
		// child of detail_main. A second click while that download runs must only raise the
		// already-downloading toast.
		cap.performClick();
		assertTrue(main.getChildAt(main.getChildCount() - 1).getAnimation() != null);
		cap.performClick();
		assertEquals(app.getString(R.string.audioTrackDownloadingAlready), ShadowToast.getTextOfLatestToast());
		waitFor(() -> manager.hasCompletedAudioTrackDownloads());
		
		File file = file("sermon.mp3");
		// The saved bytes must equal the resource the server sends, and the .tmp file the download
		// writes into must be gone once it completes.
		assertArrayEquals(getClass().getResourceAsStream("/content/media/sermon.mp3").readAllBytes(), Files.readAllBytes(file.toPath()));
		assertFalse(new File(file.getPath() + ".tmp").exists());
		AudioTrack track = manager.getCompletedAudioTrackDownloads().get(0);
		// The completed track keeps the media URL from the feed as its audio source, not the
		// feed's own URL.
		assertEquals(content("media/sermon.mp3"), track.getAudioSource());
		
		manager.delete(track);
		// With external storage unmounted, the cap must refuse with the unable-to-download toast
		// and leave nothing in progress.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		cap.performClick();
		assertEquals(app.getString(R.string.audioTrackUnableToDownload), ShadowToast.getTextOfLatestToast());
		assertFalse(manager.hasInProgressAudioTrackDownloads());
	}
	
	@Test
	public void queuesDownloadsOneAfterTheOther() throws Exception
	{
		final AudioTrackDownloadManager manager = AudioTrackDownloadManager.getInstance();
		// Both tracks go to one manager, which is also passed as the listener, so the second must
		// wait behind the first.
		AudioTrack first = track("First", 7001);
		final AudioTrack second = track("Second", 7002);
		manager.downloadAudioTrack(first, manager);
		manager.downloadAudioTrack(second, manager);
		
		// The first one's end reaches the manager only through the main looper, which waits here.
		until(() -> server.requests().contains("/content/media/generated/7001.mp3"));
		// until polls without running the main looper, so the first download's end is never
		// delivered. The 200 ms pause gives a wrongly started second request time to reach the
		// server before the check that it has not.
		Thread.sleep(200);
		assertFalse(server.requests().contains("/content/media/generated/7002.mp3"));
		// The waiting second track still counts as downloading, so isAlreadyDownloading covers
		// queued entries as well as the running one.
		assertTrue(manager.isAlreadyDownloading(second.getAudioSource()));
		
		// Unlike until, waitFor lets the first completion reach the manager, and that completion
		// is what starts the second track.
		waitFor(() -> manager.hasDownloadedAudioTrack(second));
		assertTrue(manager.hasDownloadedAudioTrack(first));
	}
	
	@Test
	public void cancellingStartsTheNextDownloadOnlyWhenTheRunningOneIsCancelled() throws Exception
	{
		final AudioTrackDownloadManager manager = AudioTrackDownloadManager.getInstance();
		// 4 MB at 512 KB/s takes about eight seconds while throttled, so next, served from this
		// server, is still running when the checks below are made.
		HttpServer slow = slowServer(4 * 1024 * 1024);
		final AudioTrack running = track("Running", 7003);
		final AudioTrack next = new AudioTrack();
		next.setAudioUrl(new URL("http://127.0.0.1:" + slow.getAddress().getPort() + "/media/next.mp3"));
		AudioTrack queued = track("Queued", 7004);
		AudioTrack last = track("Last", 7005);
		// In this order, running starts at once and the other three wait behind it.
		for (AudioTrack track : Arrays.asList(running, next, queued, last))
		{
			manager.downloadAudioTrack(track, manager);
		}
		
		// A queued one is dropped and the running one goes on alone; cancelling that starts the next.
		manager.cancel(queued.getAudioSource());
		manager.cancel(running.getAudioSource());
		// The running one's cancel-complete arrives through the main looper, while the next one runs.
		waitFor(() -> !file("7003.mp3.tmp").exists());
		// The pause gives a download wrongly started after next time to reach the main server.
		// Track 7005 must not be requested while the throttle holds next.
		Thread.sleep(200);
		assertFalse(server.requests().contains("/content/media/generated/7005.mp3"));
		assertTrue(manager.isAlreadyDownloading(next.getAudioSource()));
		
		// Releasing the throttle lets next finish at full speed, after which last runs. Queued was
		// cancelled while waiting, so its URL must never have been requested.
		throttled = false;
		waitFor(() -> manager.hasDownloadedAudioTrack(last));
		assertFalse(server.requests().contains("/content/media/generated/7004.mp3"));
		slow.stop(0);
	}
	
	@Test
	public void downloadsScreenShowsProgressWithTheTimeLeftThenTheCompletedRow() throws Exception
	{
		// 48 MB at 512 KB/s: about 94 seconds are left when the first time shows.
		final int size = 48 * 1024 * 1024;
		HttpServer slow = slowServer(size);
		final AudioTrack track = new AudioTrack();
		track.title = "Big";
		track.setAudioUrl(new URL("http://127.0.0.1:" + slow.getAddress().getPort() + "/media/" + size + ".mp3"));
		// The screen offers the player's current track for download, so the playlist holds just
		// this one.
		AudioPlayer.getInstance().setPlaylist(Arrays.asList(track));
		NowPlayingDownloadsActivity screen = Robolectric.buildActivity(NowPlayingDownloadsActivity.class).setup().get();
		assertEquals("Big", text(screen.findViewById(R.id.nowplaying_downloads_current_track_title)));
		
		View download = screen.findViewById(R.id.nowplaying_downloads_download_button);
		// Clicking download hides the button and turns the first list row into a current-download
		// row for the track.
		download.performClick();
		assertEquals(View.GONE, download.getVisibility());
		assertEquals("Big", text(rows(screen).getChildAt(0).findViewById(R.id.nowplaying_downloads_current_download_title)));
		step(() -> bar(rows(screen).getChildAt(0)).getProgress() > 0);
		// The row the adapter now updates: its last updates may land after the download ends.
		final View row = rows(screen).getChildAt(0);
		int progress = bar(row).getProgress();
		final View remaining = row.findViewById(R.id.nowplaying_downloads_current_download_remaining);
		step(() -> text(remaining).matches("\\d+\\.\\d\\dMB of 48\\.00MB\\. \\d\\d:\\d\\d remaining"));
		// The estimate shows hours and minutes, so roughly 94 seconds left truncates to 00:01
		// rather than reading 01:34.
		assertTrue(text(remaining), text(remaining).endsWith(" 00:01 remaining"));
		assertTrue(bar(row).getProgress() > progress);
		// The bar's maximum is the byte count, so its progress is measured in bytes.
		assertEquals(size, bar(row).getMax());
		
		throttled = false;
		// Once the throttle is released the rest arrives at once, and the saved file must hold
		// every byte.
		waitFor(() -> AudioTrackDownloadManager.getInstance().hasDownloadedAudioTrack(track));
		assertEquals(size, file(size + ".mp3").length());
		// After completion the first row becomes a downloaded row. Because this track is also the
		// player's current one, its playing indicator shows.
		View done = rows(screen).getChildAt(0);
		assertEquals("Big", text(done.findViewById(R.id.nowplaying_downloads_downloaded_title)));
		assertEquals(View.VISIBLE, done.findViewById(R.id.nowplaying_downloads_downloaded_playing_indicator).getVisibility());
		slow.stop(0);
	}
	
	@Test
	public void editShowsCancelWhichStopsTheDownloadAndDeletesItsPartialFile() throws Exception
	{
		// This completed download gives the list a second, downloaded row below the running one.
		downloaded("Saved", 4096);
		final AudioTrack running = track("Running", 1600000);
		AudioPlayer.getInstance().setPlaylist(Arrays.asList(running));
		NowPlayingDownloadsActivity screen = Robolectric.buildActivity(NowPlayingDownloadsActivity.class).setup().get();
		screen.findViewById(R.id.nowplaying_downloads_download_button).performClick();
		final File partial = file("1600000.mp3.tmp");
		// until leaves the main looper alone and only waits for the partial file to hold some
		// data.
		until(() -> partial.length() > 0);
		
		View cancel = rows(screen).getChildAt(0).findViewById(R.id.nowplaying_downloads_current_download_cancel_container);
		// Cancel stays hidden outside edit mode. Tapping edit turns the button's text to Done and
		// shows cancel on running rows and delete on completed ones.
		assertEquals(View.GONE, cancel.getVisibility());
		screen.findViewById(R.id.nowplaying_downloads_edit).performClick();
		assertEquals("Done", text(screen.findViewById(R.id.nowplaying_downloads_edit)));
		// The list is laid out again so its rows reflect edit mode.
		ListView list = rows(screen);
		cancel = list.getChildAt(0).findViewById(R.id.nowplaying_downloads_current_download_cancel_container);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.nowplaying_downloads_downloaded_delete).getVisibility());
		
		// Cancelling must delete the partial file and leave no finished file. It must also drop
		// the track from both the running and completed sets, leaving only the saved row.
		cancel.findViewById(R.id.nowplaying_downloads_current_download_cancel).performClick();
		waitFor(() -> !partial.exists());
		assertFalse(file("1600000.mp3").exists());
		assertFalse(AudioTrackDownloadManager.getInstance().isAlreadyDownloading(running.getAudioSource()));
		assertFalse(AudioTrackDownloadManager.getInstance().hasDownloadedAudioTrack(running));
		list = rows(screen);
		assertEquals(1, list.getChildCount());
		assertEquals("Saved", text(list.getChildAt(0).findViewById(R.id.nowplaying_downloads_downloaded_title)));
	}
	
	@Test
	public void tappingACompletedRowPlaysItsFileAndDeleteStopsThePlayer() throws Exception
	{
		final AudioTrack saved = downloaded("Saved", 4097);
		String path = saved.getDownloadedFilePath();
		// The duration registered for the saved file is what the wait below uses to tell that this
		// file, and not the other track, has loaded.
		registerMedia(path, 4321);
		final AudioPlayer player = AudioPlayer.getInstance();
		// The player starts on another track, so tapping the row must switch it to the saved file.
		player.setPlaylist(Arrays.asList(track("Other", 1)));
		NowPlayingDownloadsActivity screen = Robolectric.buildActivity(NowPlayingDownloadsActivity.class).setup().get();
		
		rows(screen).getChildAt(0).performClick();
		waitFor(() -> player.getDuration() == 4321);
		assertTrue(player.getCurrentAudioTrack().matches(saved));
		player.start();
		assertTrue(player.isPlaying());
		
		// Deleting from edit mode removes the file and the completed entry and empties the list.
		// Because the deleted file was playing, it also stops the player.
		screen.findViewById(R.id.nowplaying_downloads_edit).performClick();
		rows(screen).getChildAt(0).findViewById(R.id.nowplaying_downloads_downloaded_delete).performClick();
		assertFalse(new File(path).exists());
		assertFalse(AudioTrackDownloadManager.getInstance().hasCompletedAudioTrackDownloads());
		assertEquals(0, rows(screen).getChildCount());
		assertEquals(AudioPlayerState.Stopped, player.getState());
	}
	
	@Test
	public void newManagerFindsCompletedDownloadsAndTakesOverOldKeys() throws Exception
	{
		AudioTrack saved = downloaded("Saved", 5120);
		AudioTrack old = track("Old", 6144);
		// The older entry is written by hand under a key built from the file name, holding the
		// Base64 of the serialized track.
		File oldFile = file("6144.mp3");
		Files.write(oldFile.toPath(), new byte[6144]);
		old.setDownloadedFilePath(oldFile.getPath());
		String oldKey = "YOUR_APP_KEY_DOWNLOADED_AUDIO_TRACK_6144.mp3";
		String serialized = Base64.encodeToString(AudioTrack.serialize(old).getBytes(), Base64.DEFAULT);
		TheChurchApp.getSharedPreferences().edit().putString(oldKey, serialized).commit();
		
		// As after a restart: the singleton is built again from what was saved.
		Field instance = AudioTrackDownloadManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AudioTrackDownloadManager restarted = AudioTrackDownloadManager.getInstance();
		// The rebuilt manager must find both downloads and must have removed the old key.
		assertEquals(file("5120.mp3").getPath(), restarted.getLocalFilePath(saved));
		assertEquals(oldFile.getPath(), restarted.getLocalFilePath(old));
		assertFalse(TheChurchApp.getSharedPreferences().contains(oldKey));
		
		// A second rebuild, with the old key now gone, still finds the old track. So the first
		// rebuild must have saved it again under the manager's own keys.
		instance.set(null, null);
		assertTrue(AudioTrackDownloadManager.getInstance().hasDownloadedAudioTrack(old));
	}
	
	@Test
	public void remainingTimeShowsWholeHoursAndMinutes() throws Exception
	{
		// The estimate is private, so it is reached by reflection with its exact parameter types.
		Method estimate = Download.class.getDeclaredMethod("getRemainingTimeEstimate", long.class, long.class, double.class, long.class);
		estimate.setAccessible(true);
		// The expected values read as hours and minutes. 2700 KB at one kilobyte per two seconds
		// is 5400 seconds, shown as 01:30. 3590 KB at one per second is 3590 seconds, which
		// truncates to 00:59 rather than rounding to 01:00.
		Download<AudioTrack> download = new Download<AudioTrack>();
		// One kilobyte gone in the two seconds, then the one second, since the last update.
		assertEquals("01:30", estimate.invoke(download, 0L, 2700L * 1024, 2701.0, AppUtil.getTimestamp() - 2000));
		assertEquals("00:59", estimate.invoke(download, 0L, 3590L * 1024, 3591.0, AppUtil.getTimestamp() - 1000));
		// A zero third argument yields the placeholder text instead of a time.
		assertEquals("calculating...", estimate.invoke(download, 0L, 1024L, 0.0, AppUtil.getTimestamp() - 1000));
	}
	
	/**
	 * Read by server threads and written by test threads, hence volatile. slowServer sets it, and
	 * a test clears it to let the rest of every body go at full speed.
	 */
	private static volatile boolean throttled;
	
	/** Serves size bytes to any request, 64 KB every 125 ms (512 KB/s) while throttled, then at once. */
	private static HttpServer slowServer(final int size) throws Exception
	{
		throttled = true;
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange ->
		{
			// The declared length equals size, so the client knows the full total from the start.
			exchange.sendResponseHeaders(200, size);
			try (OutputStream out = exchange.getResponseBody())
			{
				byte[] chunk = new byte[64 * 1024];
				for (int sent = 0; sent < size; sent += chunk.length)
				{
					// The last write is cut to what is left. For 48 MB this is 768 full chunks,
					// while a size that is not a multiple of 64 KB ends with a shorter write.
					out.write(chunk, 0, Math.min(chunk.length, size - sent));
					if (throttled)
						LockSupport.parkNanos(125000000L);
				}
			}
		});
		slow.start();
		return slow;
	}
	
	private AudioTrack track(String title, int size) throws Exception
	{
		AudioTrack track = new AudioTrack();
		track.title = title;
		// The size becomes the file name under media/generated, so the local copy is named after
		// it, which is how file() finds it later.
		track.setAudioUrl(new URL(content("media/generated/" + size + ".mp3")));
		return track;
	}
	
	/** A completed download; the manager, which listens to its downloads anyway, is the listener. */
	private AudioTrack downloaded(String title, int size) throws Exception
	{
		final AudioTrack track = track(title, size);
		final AudioTrackDownloadManager manager = AudioTrackDownloadManager.getInstance();
		manager.downloadAudioTrack(track, manager);
		waitFor(() -> manager.hasDownloadedAudioTrack(track));
		return track;
	}
	
	private static File file(String name)
	{
		// Completed files and their .tmp partial files both sit in the directory Download gives
		// for AudioTrack.
		return new File(Download.getDownloadDirectoryPath(AudioTrack.class), name);
	}
	
	private static ProgressBar bar(View row)
	{
		return (ProgressBar)row.findViewById(R.id.nowplaying_downloads_current_download_progress);
	}
	
	private static String text(View view)
	{
		return ((TextView)view).getText().toString();
	}
	
	/** Lays the downloads list out, as the next frame would, and returns it. */
	private static ListView rows(NowPlayingDownloadsActivity screen)
	{
		ListView list = screen.getListView();
		// The list is laid out at exactly 480 by 1600 pixels, tall enough for every row these
		// tests read through getChildAt.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}
	
	/** Waits for background work alone, leaving the main looper's tasks undelivered. */
	private static void until(Callable<Boolean> condition) throws Exception
	{
		// It makes at most 1000 tries 10 ms apart, about ten seconds. The final assertion reports
		// a timeout as a failure instead of returning quietly.
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}
}
