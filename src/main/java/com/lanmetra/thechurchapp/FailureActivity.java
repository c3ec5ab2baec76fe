/*
 * Error screen that shows the failure layout and, when AudioTrackDownloadManager reports completed
 * audio downloads, adds an offline audio image, a now-playing title-bar button that opens
 * AudioPlayer, and text pointing to downloaded audio. onPause finishes the activity, so leaving it
 * always closes it.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.Lanmetra;
import com.lanmetra.thechurchapp.gracetoyou.R;

public class FailureActivity extends Activity
{
	private static final int LAYOUT = R.layout.failure_activity;
	private static final int TITLE_BAR = R.id.title_bar;
	private static final int NOW_PLAYING_BUTTON = R.id.titlebar_now_playing_button;
	private static final int BACKGROUND_COLOR = R.color.failure_background_color;
	private static final int OFFLINE_AUDIO_IMAGE = R.id.failure_offline_audio_image;
	private static final int ARROW_OFFLINE = R.drawable.arrow_offline;
	private static final int HEADING = R.id.failure_heading;
	private static final int MESSAGE = R.id.failure_message;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{	
        super.onCreate(savedInstanceState);
        super.setContentView(LAYOUT);
        setupBackground();
    }
	
	@Override
    public void onPause()
	{
		// Finishing here means the screen is never resumed; going back or away ends it.
		finish();
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The shared Lanmetra instance is reset each time this screen is destroyed, which with
		// onPause is as soon as it is left.
		Lanmetra.getInstance().reset();
	}
	
	private void setupBackground()
	{
		// setup offline audio-specific user interface
		AudioTrackDownloadManager downloadManager = AudioTrackDownloadManager.getInstance();
		boolean hasCompletedAudioTrackDownloads = downloadManager.hasCompletedAudioTrackDownloads();
		
		// Without completed audio downloads the layout stays as inflated, with no image, button
		// listener or changed text.
		if (hasCompletedAudioTrackDownloads == true)
		{
			setupOfflineAudioImage();
			setupNowPlayingButton();
			setupOfflineAudioText();
		}
	}
	
	private TitleBar getTitleBar()
	{
		TitleBar titleBar = (TitleBar)findViewById(TITLE_BAR);
		return titleBar;
	}
	
	private View.OnClickListener getNowPlayingOnClickListener()
	{
		View.OnClickListener onClickListener = new View.OnClickListener()
	    {
			@Override
	        public void onClick(View view)
			{
				// The player is shown over this activity, which onPause then finishes.
				AudioPlayer.getInstance().show(FailureActivity.this);
	        }
	    };
	    
	    return onClickListener;
	}
	
	private void setupOfflineAudioImage()
	{
		ImageView imageView = (ImageView)findViewById(OFFLINE_AUDIO_IMAGE);
		imageView.setBackgroundResource(ARROW_OFFLINE);
		imageView.setVisibility(View.VISIBLE);
	}
	
	private void setupOfflineAudioText()
	{
		TextView heading = (TextView)findViewById(HEADING);
		heading.setText("You can listen to downloaded audio here.");
		
		TextView message = (TextView)findViewById(MESSAGE);
		message.setText("If you wish to access or download more content, please connect to a Wi-Fi or cellular data network.");
	}
	
	private void setupNowPlayingButton()
	{
		View.OnClickListener nowPlayingClickListener = getNowPlayingOnClickListener();
		
		// Only the now-playing button in the title bar gets this listener.
		getTitleBar().setTitleButtonClickListener(NOW_PLAYING_BUTTON, nowPlayingClickListener);
	}
}
