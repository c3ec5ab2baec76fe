/*
 * Drives the AudioPlayer singleton against the server and Robolectric's media player, where each
 * registered track lasts ten seconds. The tests check preparation off the main thread, automatic
 * advance and completion, saved playlist state, renewal when the application may close, and which
 * controls each state accepts. Time moves through idle, which advances the looper clock, and
 * background resolution is awaited through reach.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanmetra.thechurchapp.gracetoyou.R;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The player singleton outlives each test, so every test first gives it fresh tracks.
 */
public class AudioPlayerTest extends AppTestBase
{
	/** A ten-second track that the media player can prepare. */
	static AudioTrack track(String title, String path) throws Exception
	{
		AudioTrack track = new AudioTrack();
		track.title = title;
		// Built like content(path) and registered under getAudioSource, the source the player
		// opens.
		track.setAudioUrl(new URL(server.baseUrl() + "/content/" + path));
		registerMedia(track.getAudioSource(), 10000);
		return track;
	}
	
	static List<AudioTrack> twoTracks() throws Exception
	{
		return Arrays.asList(track("Sermon", "media/sermon.mp3"), track("Hymn", "media/generated/100.mp3"));
	}
	
	/** Runs the main looper until the player is in one of the states, once it has resolved its track in the background. */
	static void reach(final AudioPlayerState... states) throws Exception
	{
		// Uses waitFor rather than step, because resolution happens on another thread and may take
		// many looper rounds.
		waitFor(() -> Arrays.asList(states).contains(AudioPlayer.getInstance().getState()));
	}
	
	/** Delivers what is due on the main looper after the clock moves on by millis. */
	static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	@Test
	public void serviceShowsTheTitleAndARingingPhonePauses() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.play(track("Sermon", "media/sermon.mp3"));
		// Prepared or Started, whichever the player reaches; start then makes it Started either
		// way.
		reach(AudioPlayerState.Prepared, AudioPlayerState.Started);
		player.start();
		NotificationManager notifications = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification, posted under the audio_service_started id, carries the track
		// title as its ticker text.
		assertEquals("Sermon", shadowOf(notifications).getNotification(R.string.audio_service_started).tickerText.toString());
		
		TelephonyManager phone = (TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
		// An idle call state leaves playback alone, while ringing pauses it at once, with no
		// looper run.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(AudioPlayerState.Started, player.getState());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(AudioPlayerState.Paused, player.getState());
	}
	
	@Test
	public void playingResolvesTheTrackOffTheMainThread() throws Exception
	{
		final CountDownLatch answer = new CountDownLatch(1);
		// Port 0 takes any free port; the handler holds each request until the latch opens or five
		// seconds pass.
		HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		held.createContext("/", exchange ->
		{
			try
			{
				answer.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			// A length of -1 sends headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		held.start();
		AudioTrack track = new AudioTrack();
		track.setAudioUrl(new URL("http://127.0.0.1:" + held.getAddress().getPort() + "/held.mp3"));
		registerMedia(track.getAudioSource(), 10000);
		
		// The play returns while the server still holds its answer back; the track prepares after it.
		AudioPlayer player = AudioPlayer.getInstance();
		player.play(track);
		// Still Idle shows that play returned without waiting on the held request.
		assertEquals(AudioPlayerState.Idle, player.getState());
		answer.countDown();
		reach(AudioPlayerState.Prepared, AudioPlayerState.Started);
		held.stop(0);
	}
	
	@Test
	public void completionPlaysTheNextTrackAndTheLastStopsTheService() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.setPlaylist(twoTracks());
		player.playCurrentTrack(true);
		reach(AudioPlayerState.Prepared, AudioPlayerState.Started);
		player.start();
		// 10.5 s passes the end of the first 10 s track, so its completion moves the player to the
		// second.
		idle(10500);
		assertEquals("Hymn", player.getCurrentAudioTrack().title);
		reach(AudioPlayerState.Started);
		assertFalse(shadowOf(service).isStoppedBySelf());
		
		// Another 10 s reaches the end of the second track, the last in the playlist.
		idle(10000);
		assertEquals(AudioPlayerState.PlaybackCompleted, player.getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.string.audio_service_started));
		
		// After a completion the player plays on by itself, a track resumed at its place too.
		AudioTrack resumed = track("Sermon", "media/sermon.mp3");
		resumed.lastPlayedPosition = 4000;
		player.play(resumed);
		// Delivers the due prepare without moving the clock, so the position is still the resumed
		// 4000 ms.
		idle(0);
		assertEquals(AudioPlayerState.Started, player.getState());
		assertEquals(4000, player.getCurrentPosition());
	}
	
	@Test
	public void theNextPlayerLoadsThePlaylistAndIndexSavedWhilePlaying() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.setPlaylist(twoTracks());
		// Index 1 is the second track, Hymn.
		player.startPlaylistAtPosition(1);
		reach(AudioPlayerState.Prepared, AudioPlayerState.Started);
		player.start();
		
		// A new process builds its player with the private constructor, through getInstance.
		Constructor<AudioPlayer> create = AudioPlayer.class.getDeclaredConstructor();
		create.setAccessible(true);
		// setAccessible lets the test call the private constructor the way getInstance would.
		AudioPlayer next = create.newInstance();
		assertEquals(2, next.getPlaylist().size());
		assertEquals("Hymn", next.getPlaylist().get(1).title);
		assertEquals(1, next.getPlaylistPosition());
	}
	
	@Test
	public void applicationMightCloseKeepsAPlayingPlayerAndRenewsAnIdleOne() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.setPlaylist(twoTracks());
		player.startPlaylistAtPosition(1);
		reach(AudioPlayerState.Prepared, AudioPlayerState.Started);
		player.start();
		TheChurchApp.applicationMightClose();
		assertSame(player, AudioPlayer.getInstance());
		
		player.pause();
		TheChurchApp.applicationMightClose();
		// The new player's service connection arrives through the looper.
		idle(0);
		AudioPlayer renewed = AudioPlayer.getInstance();
		assertNotSame(player, renewed);
		// List equality compares elements, so the renewed player holds the same tracks in the same
		// order.
		assertEquals(player.getPlaylist(), renewed.getPlaylist());
		assertEquals(1, renewed.getPlaylistPosition());
	}
	
	@Test
	public void controlsWaitForTheStatesThatAllowThem() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.play(track("Sermon", "media/sermon.mp3"));
		// step runs one task at a time, so the test can act while the player is still Preparing.
		step(() -> player.getState() == AudioPlayerState.Preparing);
		// A pause while preparing waits for the prepare and then stops; seek and start are refused when stopped.
		player.pause();
		assertEquals(AudioPlayerState.Preparing, player.getState());
		idle(0);
		assertEquals(AudioPlayerState.Stopped, player.getState());
		// Neither call changes a Stopped player.
		player.seekToPosition(3000);
		player.start();
		assertEquals(AudioPlayerState.Stopped, player.getState());
		
		// Show plays a stopped track again; a paused one keeps its place through a seek.
		EmptyActivity caller = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		player.show(caller);
		assertEquals(AudioPlayerState.Preparing, player.getState());
		idle(0);
		player.start();
		player.pause();
		player.seekToPosition(3000);
		// Seeking lasts until the looper delivers the seek's completion.
		assertEquals(AudioPlayerState.Seeking, player.getState());
		idle(0);
		assertEquals(AudioPlayerState.Paused, player.getState());
		assertEquals(3000, player.getCurrentPosition());
		player.show(caller);
		assertEquals(AudioPlayerState.Paused, player.getState());
	}
}
