/*
 * Shows the AudioPlayer singleton's playlist in a full-screen list, with close and back buttons
 * that finish the activity with RESULT_OK and RESULT_CANCELED respectively. The playlist is read
 * each time configureContentForDisplay runs, which onCreate does once after inflating the layout.
 */
package com.lanmetra.thechurchapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lanmetra.thechurchapp.gracetoyou.R;

import java.util.List;

public class NowPlayingPlaylistActivity extends ListActivity
{
	// Logging
	private static final String TAG = "NowPlayingPlaylistActivity";
	
	// Layout
	private static final int LAYOUT = R.layout.now_playing_playlist;
	
	// Views
	private static final int CLOSE_BUTTON = R.id.nowplaying_playlist_close;
	private static final int BACK_BUTTON  = R.id.nowplaying_playlist_back;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(LAYOUT);
        
        // Must run after setContentView, because the button lookups need the inflated layout.
        configureContentForDisplay();
        
        // Set the size of the window
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);    
    }
    
	/*
     * Sets up the buttons and the playlist for display.
     */
	public void configureContentForDisplay()
	{
		setupCloseButton();
		setupBackButton();
		setupPlaylist();
	}
	
	/*
	 * Private helpers
	 */
	
	private void setupCloseButton()
	{
    	ImageButton closeButton = (ImageButton)findViewById(CLOSE_BUTTON);
    	closeButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
	}
	
	private void setupBackButton()
	{
    	ImageButton backButton = (ImageButton)findViewById(BACK_BUTTON);
    	backButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				back();
			}
		});
	}
	
	private void setupPlaylist()
	{
		// The playlist is wrapped in a new adapter on every call, not copied into one that
		// persists.
		List<AudioTrack> audioTracks = AudioPlayer.getInstance().getPlaylist(); 
		
		NowPlayingPlaylistAdapter adapter = new NowPlayingPlaylistAdapter(this, audioTracks);
		
		setListAdapter(adapter);

	}
	
	private void finishWithResult(int resultCode)
	{
        Intent intent = new Intent();
        
        // When the activity is hosted in a parent activity, the result goes to the parent so it
        // reaches the caller.
        if (getParent() == null)
            setResult(resultCode, intent);
        else
            getParent().setResult(resultCode, intent);
        
        finish();
	}

	/*
	 * Button implementations
	 */

	private void back()
	{
		this.finishWithResult(RESULT_CANCELED);
	}

	private void close()
	{
		this.finishWithResult(RESULT_OK);
	}
}
