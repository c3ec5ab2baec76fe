/*
 * Draws the shared AudioPlayer's state and sends button and seek bar input back to it. The screen
 * registers as the player's listener in onCreate and unregisters in onDestroy. Every callback and
 * every button action ends in configureContentForDisplay, which redraws the title, the play/pause
 * label, previous/next enablement and the position from the player, not from anything the screen
 * stores. Child screens return through onActivityResult, where RESULT_OK closes this screen as
 * well.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;

/**
 * The player screen: the current track's title, play/pause, previous/next and a seek bar, with
 * buttons to the playlist and downloads screens. With the "autoPlay" extra it starts the player
 * once a track is prepared.
 */
public class NowPlayingActivity extends Activity implements AudioPlayer.AudioPlayerChangedListener
{
	private static final int PLAYLIST_REQUEST = 1;
	private static final int DOWNLOADS_REQUEST = 2;
	
	private boolean autoPlay;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_playing);
		// Read only once; while it is true, every track that reaches Prepared while this screen is
		// listening gets started, not only the first.
		autoPlay = getIntent().getBooleanExtra("autoPlay", false);
		
		findViewById(R.id.nowplaying_play_pause).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				togglePlayPause();
			}
		});
		findViewById(R.id.nowplaying_previous).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getPlayer().playPreviousAudioTrack();
				// None of the listener callbacks here report a track change, start or pause, so
				// each button redraws the screen itself.
				configureContentForDisplay();
			}
		});
		findViewById(R.id.nowplaying_next).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getPlayer().playNextAudioTrack();
				configureContentForDisplay();
			}
		});
		findViewById(R.id.nowplaying_playlist).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(NowPlayingActivity.this, NowPlayingPlaylistActivity.class), PLAYLIST_REQUEST);
			}
		});
		findViewById(R.id.nowplaying_downloads).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(NowPlayingActivity.this, NowPlayingDownloadsActivity.class), DOWNLOADS_REQUEST);
			}
		});
		((SeekBar)findViewById(R.id.nowplaying_seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Seeks once, when the finger lifts, rather than on every progress step; progress
				// is in milliseconds, matching the max set from the duration.
				getPlayer().seekToPosition(seekBar.getProgress());
			}
		});
		
		getPlayer().addAudioPlayerChangedListener(this);
		// Covers a track that was already Prepared before this listener was added; a track
		// prepared later arrives through onPrepared.
		startIfAutoPlay(getPlayer());
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getPlayer().removeAudioPlayerChangedListener(this);
	}
	
	/**
	 * Close (RESULT_OK) on the playlist or downloads screen closes this screen too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			finish();
		}
		else
		{
			// Any other result, such as the user backing out, keeps this screen but redraws it,
			// since tapping a row on the playlist screen starts a different track.
			configureContentForDisplay();
		}
	}
	
	public void configureContentForDisplay()
	{
		AudioPlayer player = getPlayer();
		AudioTrack track = player.getCurrentAudioTrack();
		((TextView)findViewById(R.id.nowplaying_title)).setText(track == null ? "" : track.title);
		((Button)findViewById(R.id.nowplaying_play_pause)).setText(player.getState() == AudioPlayerState.Started ? "Pause" : "Play");
		findViewById(R.id.nowplaying_previous).setEnabled(player.hasPreviousAudioTrack());
		findViewById(R.id.nowplaying_next).setEnabled(player.hasNextAudioTrack());
		showPosition(player.getCurrentPosition(), player.getDuration());
	}
	
	private void togglePlayPause()
	{
		AudioPlayer player = getPlayer();
		AudioPlayerState state = player.getState();
		if (state == AudioPlayerState.Started)
		{
			player.pause();
		}
		else if (state == AudioPlayerState.Prepared || state == AudioPlayerState.Paused || state == AudioPlayerState.PlaybackCompleted)
		{
			player.start();
		}
		else
		{
			player.playCurrentTrack();
		}
		configureContentForDisplay();
	}
	
	private void showPosition(int position, int duration)
	{
		SeekBar seekBar = (SeekBar)findViewById(R.id.nowplaying_seek);
		// A negative duration is shown as 0 and gives the bar an empty range.
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(position);
		((TextView)findViewById(R.id.nowplaying_position)).setText(formatTime(position) + " / " + formatTime(Math.max(duration, 0)));
	}
	
	private static String formatTime(int millis)
	{
		int seconds = millis / 1000;
		// Minutes are not wrapped into hours: 125000 ms shows as 2:05 and 3725000 ms as 62:05.
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
	
	private AudioPlayer getPlayer()
	{
		return AudioPlayer.getInstance();
	}
	
	public void onPrepared(AudioPlayer player)
	{
		startIfAutoPlay(player);
	}
	
	public void onPositionChanged(int position, int duration)
	{
		showPosition(position, duration);
	}
	
	public void onSeekComplete(AudioPlayer player)
	{
		configureContentForDisplay();
	}
	
	private void startIfAutoPlay(AudioPlayer player)
	{
		if (autoPlay && player.getState() == AudioPlayerState.Prepared)
		{
			player.start();
		}
		configureContentForDisplay();
	}
	
	public void onPlaybackComplete(AudioPlayer player)
	{
		configureContentForDisplay();
	}
	
	public void onErrored(AudioPlayer player)
	{
		configureContentForDisplay();
	}
	
	public void onLocalAudioTrackDeleted(AudioTrack audioTrack, AudioPlayer player)
	{
		configureContentForDisplay();
	}
	
	public void onBufferedChanged(int percent)
	{
	}
}
