/*
 * Drives the now-playing screen and its playlist screen against the shared AudioPlayer. It covers
 * showing and toggling the current track, resuming from a saved position, next, previous and seek,
 * and playing a track picked from the playlist. show opens NowPlayingActivity from the intent
 * AudioPlayer.show started for a caller activity, then waits through AudioPlayerTest.reach until
 * playback has started. Player state carries over between calls, so the order of play, pause and
 * show in each test decides what the screen finds.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each test destroys its screen, so no screen of an earlier test is left listening to the player.
 */
public class NowPlayingActivityTest extends AppTestBase
{
	/** Opens the screen that AudioPlayer.show starts from a screen, and lets the track prepare. */
	private ActivityController<NowPlayingActivity> show() throws Exception
	{
		EmptyActivity caller = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		AudioPlayer.getInstance().show(caller);
		// The screen is built from the exact intent that AudioPlayer.show started, so anything
		// that intent carries reaches NowPlayingActivity.
		ActivityController<NowPlayingActivity> controller = Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
		AudioPlayerTest.reach(AudioPlayerState.Started);
		return controller;
	}
	
	private static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}
	
	@Test
	public void showsTheTrackStartsItAndTogglesPause() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.play(AudioPlayerTest.track("Sermon", "media/sermon.mp3"));
		step(() -> player.getState() == AudioPlayerState.Preparing);
		// A pause while preparing drops the player's own autoplay, so only the screen can start it.
		player.pause();
		AudioPlayerTest.idle(0);
		ActivityController<NowPlayingActivity> controller = show();
		View screen = controller.get().getWindow().getDecorView();
		assertEquals("Sermon", text(screen, R.id.nowplaying_title));
		// The screen itself starts the paused track. Each click on play/pause then flips the state
		// and swaps the button's label between Play and Pause.
		assertEquals(AudioPlayerState.Started, player.getState());
		
		View playPause = screen.findViewById(R.id.nowplaying_play_pause);
		playPause.performClick();
		assertEquals(AudioPlayerState.Paused, player.getState());
		assertEquals("Play", text(screen, R.id.nowplaying_play_pause));
		playPause.performClick();
		assertEquals(AudioPlayerState.Started, player.getState());
		assertEquals("Pause", text(screen, R.id.nowplaying_play_pause));
		controller.destroy();
	}
	
	@Test
	public void startsAResumedTrackOnceItHasSought() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		AudioTrack track = AudioPlayerTest.track("Sermon", "media/sermon.mp3");
		// 4000 ms must be sought to before playback starts, so the player reports exactly 4000
		// once Started.
		track.lastPlayedPosition = 4000;
		player.play(track);
		step(() -> player.getState() == AudioPlayerState.Preparing);
		player.pause();
		AudioPlayerTest.idle(0);
		ActivityController<NowPlayingActivity> controller = show();
		assertEquals(AudioPlayerState.Started, player.getState());
		assertEquals(4000, player.getCurrentPosition());
		controller.destroy();
	}
	
	@Test
	public void nextPreviousAndSeekMoveThePlayer() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.setPlaylist(AudioPlayerTest.twoTracks());
		player.playCurrentTrack(true);
		ActivityController<NowPlayingActivity> controller = show();
		View screen = controller.get().getWindow().getDecorView();
		View previous = screen.findViewById(R.id.nowplaying_previous);
		View next = screen.findViewById(R.id.nowplaying_next);
		// On the first of two tracks previous is disabled, and after next moves to the second
		// track, next is disabled.
		assertFalse(previous.isEnabled());
		
		next.performClick();
		AudioPlayerTest.reach(AudioPlayerState.Started);
		assertEquals("Hymn", text(screen, R.id.nowplaying_title));
		assertEquals(AudioPlayerState.Started, player.getState());
		assertFalse(next.isEnabled());
		previous.performClick();
		AudioPlayerTest.idle(0);
		assertEquals("Sermon", player.getCurrentAudioTrack().title);
		assertEquals("Sermon", text(screen, R.id.nowplaying_title));
		
		SeekBar seek = screen.findViewById(R.id.nowplaying_seek);
		seek.setProgress(3000);
		// The seek is delivered through the listener's stop-tracking callback, as when a user
		// releases the thumb. 3000 ms into a ten-second track shows as 0:03 / 0:10.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		AudioPlayerTest.idle(0);
		assertEquals(3000, player.getCurrentPosition());
		assertEquals("0:03 / 0:10", text(screen, R.id.nowplaying_position));
		controller.destroy();
	}
	
	@Test
	public void playlistPlaysTheTappedTrackAndItsCloseClosesNowPlaying() throws Exception
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.setPlaylist(AudioPlayerTest.twoTracks());
		player.playCurrentTrack(true);
		ActivityController<NowPlayingActivity> controller = show();
		NowPlayingActivity nowPlaying = controller.get();
		nowPlaying.findViewById(R.id.nowplaying_playlist).performClick();
		// The playlist is opened for a result, and the recorded intent is reused to build the
		// playlist screen directly.
		ShadowActivity.IntentForResult request = shadowOf(nowPlaying).getNextStartedActivityForResult();
		NowPlayingPlaylistActivity playlist = Robolectric.buildActivity(NowPlayingPlaylistActivity.class, request.intent).setup().get();
		
		ListView list = playlist.getListView();
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		// Only the playing track's row shows the indicator, and tapping the second row switches
		// playback to it.
		assertEquals(View.VISIBLE, rows.getView(0, null, list).findViewById(R.id.nowplaying_playlist_row_indicator).getVisibility());
		View second = rows.getView(1, null, list);
		assertEquals("Hymn", text(second, R.id.nowplaying_playlist_row_title));
		assertEquals(View.GONE, second.findViewById(R.id.nowplaying_playlist_row_indicator).getVisibility());
		second.performClick();
		AudioPlayerTest.reach(AudioPlayerState.Started);
		assertEquals("Hymn", player.getCurrentAudioTrack().title);
		assertEquals(AudioPlayerState.Started, player.getState());
		
		// Back returns to Now Playing; close closes it too.
		playlist.findViewById(R.id.nowplaying_playlist_back).performClick();
		// Results are passed back by hand. Back leaves Now Playing open while close makes it
		// finish too, so the two buttons must set different result codes.
		shadowOf(nowPlaying).receiveResult(request.intent, shadowOf(playlist).getResultCode(), null);
		assertFalse(nowPlaying.isFinishing());
		playlist = Robolectric.buildActivity(NowPlayingPlaylistActivity.class, request.intent).setup().get();
		playlist.findViewById(R.id.nowplaying_playlist_close).performClick();
		shadowOf(nowPlaying).receiveResult(request.intent, shadowOf(playlist).getResultCode(), null);
		assertTrue(nowPlaying.isFinishing());
		controller.destroy();
	}
}
