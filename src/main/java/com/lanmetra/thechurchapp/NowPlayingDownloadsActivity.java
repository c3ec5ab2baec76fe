/*
 * Shows a full-screen list of in-progress and completed track downloads under a header panel for
 * the track the AudioPlayer singleton currently holds, with its title, album art and a download
 * button. The activity registers with both the AudioPlayer and AudioTrackDownloadManager
 * singletons. Download progress callbacks are forwarded to the adapter, finished, cancelled or
 * failed downloads rebuild the list, and a newly prepared track redraws the whole screen. The
 * adapter reports cancel and delete clicks back through its Listener, so the header's download
 * button and the edit button can be recomputed. Both registrations are removed in onDestroy.
 */
package com.lanmetra.thechurchapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.widgets.BetterImageView;

import java.util.ArrayList;

/**
 * One object serves three callback sources: download events typed to AudioTrack, cancel and delete
 * events from the list adapter, and audio player state changes.
 */
public class NowPlayingDownloadsActivity extends ListActivity implements Download.DownloadListener<AudioTrack>, NowPlayingDownloadsAdapter.Listener, AudioPlayer.AudioPlayerChangedListener
{
	/**
	 * Replaced on each setupListView call that finds at least one download, and null until the
	 * first such call.
	 */
	private NowPlayingDownloadsAdapter adapter;
	
	// Logging
	private static final String TAG = "NowPlayingDownloadsActivity";
	
	// Layout
	private static final int LAYOUT = R.layout.now_playing_downloads;
	
	// Views
	private static final int CLOSE_BUTTON                  = R.id.nowplaying_downloads_close;
	private static final int NOW_PLAYING_BUTTON            = R.id.nowplaying_downloads_toggle_nowplaying;
	private static final int EDIT_BUTTON                   = R.id.nowplaying_downloads_edit;
	private static final int CURRENT_ALBUM_CONTAINER       = R.id.nowplaying_downloads_current_album_container;
	private static final int TITLE_TEXT_VIEW               = R.id.nowplaying_downloads_current_track_title;
	private static final int DOWNLOAD_BUTTON			   = R.id.nowplaying_downloads_download_button;
	private static final int ALBUM_ART_IMAGE_VIEW		   = R.id.nowplaying_downloads_current_album_art;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // No transition animation
        this.overridePendingTransition(0, 0);
        
        // Inflate our layout
        setContentView(LAYOUT);

        // Runs before setupListView, so the edit button gets its click handler before any adapter
        // exists. The handler reads the adapter only when it is tapped.
        configureContentForDisplay();

        // Set the size of the window
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);    
        
        setupListView();
        
        // Paired with the removal in onDestroy, because the player singleton outlives this
        // activity and would otherwise keep calling into it.
        AudioPlayer.getInstance().addAudioPlayerChangedListener(this);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        AudioPlayer.getInstance().removeAudioPlayerChangedListener(this);
        // The download listener is added in setupListView rather than onCreate, but it is removed
        // here with the player listener.
        AudioTrackDownloadManager.getInstance().removeDownloadListener(this);
    }
    
	/**
	 * Buffering, error, completion, position, seek and local-deletion events change nothing on
	 * this screen. Only onPrepared redraws it.
	 */
	@Override
	public void onBufferedChanged(int percent)
	{
		// Do nothing here
	}

	@Override
	public void onErrored(AudioPlayer player)
	{
		// Do nothing here
	}

	@Override
	public void onPlaybackComplete(AudioPlayer player)
	{
		// Do nothing here
	}

	@Override
	public void onPositionChanged(int position, int total)
	{
		// Do nothing here
	}

	@Override
	public void onSeekComplete(AudioPlayer player)
	{
		// Do nothing here
	}

	@Override
	public void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer player)
	{
		// Do nothing here
	}

	@Override
	public void onPrepared(AudioPlayer player)
	{
		// Shows the header first. configureContentForDisplay hides it again if the player turns
		// out to have no current track.
		setCurrentAlbumVisibility(View.VISIBLE);
		
		configureContentForDisplay();
		// Rebuilds the rows so the now-playing indicator in completed rows moves to the newly
		// prepared track.
		setupListView();
	}

	/*
     * Use this method to update the views based on the changing state of the audio player. Any
     * view updates that need to be refreshed based on a listener should drill through this 
     * method.
     */
	public void configureContentForDisplay()
	{
        setupCloseButton();
        setupNowPlayingButton();
        setupEditButton();
        setupEditButtonVisibility();
        
		// With no current track, the whole header panel is hidden and its art, button and title
		// are left as they were.
		AudioTrack track = AudioPlayer.getInstance().getCurrentAudioTrack();

		if(track == null)
		{
			setCurrentAlbumVisibility(View.GONE);
		}
		else
		{
	        downloadAlbumArt(track);
	        setupDownloadButton(track);

	        setupCurrentTitle(track);
	        
	        setCurrentAlbumVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Download Listener implementation
	 */
	
	@Override
	public void onProgressChanged(AudioTrack audioTrack, long progress, long total)
	{
		// Progress goes straight to the adapter, which ignores tracks it has no row for.
		adapter.progressChanged(audioTrack, progress, total);
	}

	@Override
	public void onRemainingChanged(AudioTrack audioTrack, double currentMegabytes, double totalMegabytes, String remaining)
	{
		adapter.remainingChanged(audioTrack, currentMegabytes, totalMegabytes, remaining);
	}

	@Override
	public void onCancelComplete(AudioTrack audioTrack)
	{
		// Rebuilds from the download manager's lists, so the cancelled track's row disappears.
		setupListView();
	}

	@Override
	public void onDownloadComplete(AudioTrack audioTrack, String filePath)
	{
		// Rebuilding moves the finished track from an in-progress row to a completed row, because
		// the adapter picks the row type from the track's downloaded file path.
		setupListView();
	}

	@Override
	public void onError(AudioTrack audioTrack, Exception ex)
	{
		Log.e(TAG, ex.toString());
		Toast.makeText(NowPlayingDownloadsActivity.this, "Error downloading audio track: " + audioTrack.title, Toast.LENGTH_LONG).show();
		// The failed download may have been the last one, so the edit button's visibility is
		// recomputed before the list is rebuilt.
		setupEditButtonVisibility();
		setupListView();
	}
	
	/*
	 * Downloads Adapter Listener implementation
	 */

	@Override
	public void onDownloadCanceled(AudioTrack audioTrack)
	{
		AudioTrack currentAudioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		// Only a cancel of the header's own track changes its download button. For example,
		// cancelling the playing track's download makes the button visible again if the track is
		// downloadable.
		if(currentAudioTrack != null && audioTrack != null && currentAudioTrack.matches(audioTrack))
		{
			// The track that was cancelled was the currently playing track.
			// We need to refresh the download button now.
			setupDownloadButton(currentAudioTrack);
		}
		
		setupEditButtonVisibility();
	}

	@Override
	public void onItemRemoved(AudioTrack audioTrack)
	{
		AudioTrack currentAudioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		if(currentAudioTrack != null && audioTrack != null && currentAudioTrack.matches(audioTrack))
		{
			// The track that was removed was the currently playing track.
			// We need to refresh the download button now.
			setupDownloadButton(currentAudioTrack);
			// Deleting the playing track's file must also be reported to the player.
			updateAudioPlayerIfNecessary(currentAudioTrack);
		}

		setupEditButtonVisibility();
	}
	
	/**
	 * Tells the player its local file is gone, but only when the track still matches the player's
	 * current track.
	 */
	private void updateAudioPlayerIfNecessary(AudioTrack track)
	{
		AudioTrack audioPlayerAudioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		if(audioPlayerAudioTrack.matches(track))
		{
			AudioPlayer.getInstance().localFileHasBeenDeleted(track);
		}
	}
	
	/*
	 * Private helpers
	 */
	
	private void setupListView()
	{
		ArrayList<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
		audioTracks.addAll(AudioTrackDownloadManager.getInstance().getInProgressAudioTrackDownloads());
		// In-progress downloads are added first, so their rows sit above completed ones.
		audioTracks.addAll(AudioTrackDownloadManager.getInstance().getCompletedAudioTrackDownloads());
		
		ListView listView = getListView();

		// With nothing to list, the view is hidden and the previous adapter stays set.
		if(audioTracks.size() > 0)
		{
			// The edit-mode flag is carried from the old adapter to the new one, so a rebuild in
			// the middle of editing keeps the delete and cancel controls showing.
			boolean editModeIsEnabled = adapter == null ? false : adapter.isEditing();
			
			// Create our custom adapter and instantiate it
			adapter = new NowPlayingDownloadsAdapter(this, audioTracks, this);
			adapter.setEditMode(editModeIsEnabled);
			
			setListAdapter(adapter);
			
			// Listen for any future changes
			AudioTrackDownloadManager.getInstance().addDownloadListener(this);
			
			// Show the listview
			listView.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hide the listview
			listView.setVisibility(View.GONE);
		}
	}
	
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
	
	private void setupNowPlayingButton()
	{
		Button nowPlayingButton = (Button)findViewById(NOW_PLAYING_BUTTON);
		nowPlayingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				back();
			}
		});
	}
	
	private void setupEditButton()
	{
		final Button editButton = (Button)findViewById(EDIT_BUTTON);
		editButton .setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles the adapter's edit mode and flips the label between "Edit" and "Done" to
				// match.
				if(adapter.isEditing())
				{
					adapter.setEditMode(false);
					editButton.setText("Edit");
				}
				else
				{
					adapter.setEditMode(true);
					editButton.setText("Done");
				}
			}
		});
	}
	
	private void setupEditButtonVisibility()
	{
		Button editButton = (Button)findViewById(EDIT_BUTTON);
		boolean hasInProgressDownloads = AudioTrackDownloadManager.getInstance().hasInProgressAudioTrackDownloads();
		boolean hasCompletedAudioTrackDownloads = AudioTrackDownloadManager.getInstance().hasCompletedAudioTrackDownloads();

		int visibility = View.GONE;
		// The button is shown whenever the manager reports any in-progress or completed download.
		if(hasInProgressDownloads || hasCompletedAudioTrackDownloads)
		{
			visibility = View.VISIBLE;
		}

		editButton.setVisibility(visibility);
	}
	
	private void finishWithResult(int resultCode)
	{
        Intent intent = new Intent();
        
        // When this activity runs inside a parent activity, the result is set on the parent so it
        // reaches whoever started that parent.
        if (getParent() == null)
            setResult(resultCode, intent);
        else
            getParent().setResult(resultCode, intent);
        
        finish();
	}
	
	private void downloadAlbumArt(AudioTrack audioTrack)
	{
		BetterImageView albumArtImageView = (BetterImageView)findViewById(ALBUM_ART_IMAGE_VIEW);
		// A null or empty URL shows the placeholder drawable instead of loading art.
		if(audioTrack.albumArtUrl == null || audioTrack.albumArtUrl.toString().equals(""))
		{
			// No album art
			albumArtImageView.setImageResource(R.drawable.thumbnail_loader);
		}
		else
		{
			// ImageLoader loads the album art into the view
			ImageLoader imageLoader = ((TheChurchApp)getApplicationContext()).getImageLoader();
			imageLoader.load(albumArtImageView, audioTrack.albumArtUrl.toString(), false, false);
		}		
	}
	
    private void setupDownloadButton(final AudioTrack track)
    {
        final ImageButton downloadButton = (ImageButton)findViewById(DOWNLOAD_BUTTON);
        
        int visibility = View.VISIBLE;
        // The button is hidden if the track is being downloaded, already downloaded, or not
        // downloadable. It shows only when all three checks come out the other way.
        boolean isDownloading = AudioTrackDownloadManager.getInstance().isAlreadyDownloading(track.getAudioSource());
        boolean isDownloaded = AudioTrackDownloadManager.getInstance().hasDownloadedAudioTrack(track);
        boolean isDownloadable = track.downloadable;

        if (isDownloaded || isDownloading || !isDownloadable)
        {
        	visibility = View.GONE;
        }

        downloadButton.setVisibility(visibility);
        
    	// Captured because `this` inside the click listener refers to the listener itself.
    	final NowPlayingDownloadsActivity activity = this;
        
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Hides the button as soon as it is tapped, so a second tap cannot start the same
            	// download again.
            	downloadButton.setVisibility(View.GONE);
            	
            	downloadAudioTrack(track);    
            	
            	// Starting a download can create the first entry, which makes the edit button
            	// visible.
            	activity.setupEditButtonVisibility();
            }

        });
    }
    
    private void setupCurrentTitle(AudioTrack audioTrack)
    {
		TextView titleTextView = (TextView)findViewById(TITLE_TEXT_VIEW);
		
		titleTextView.setText(audioTrack.title);
    }
    
    private void setCurrentAlbumVisibility(int visibility)
    {
		ViewGroup titleContainer = (ViewGroup)findViewById(CURRENT_ALBUM_CONTAINER);
		titleContainer.setVisibility(visibility);
    }

	/*
	 * Button implementations
	 */

	private void back()
	{
		// Used by the now-playing toggle, which returns RESULT_CANCELED.
		this.finishWithResult(RESULT_CANCELED);
	}

	private void close()
	{
		// Used by the close button, which returns RESULT_OK.
		this.finishWithResult(RESULT_OK);
	}
	
	private void downloadAudioTrack(AudioTrack track)
	{
		// Nothing is queued when external storage is not writable; only a toast is shown.
		if(AudioTrackDownloadManager.getInstance().isExternalStorageAvailable() == false)
		{
			Toast.makeText(this, "Could not download file, external storage is not writable", Toast.LENGTH_LONG).show();
		}
		else if(AudioTrackDownloadManager.getInstance().downloadAudioTrack(track, this) == true)
		{
			// The list is rebuilt only when the manager reports that the download was started.
			setupListView();
		}
	}
}
