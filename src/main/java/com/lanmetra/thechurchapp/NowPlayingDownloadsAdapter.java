/*
 * Builds list rows for the downloads screen, choosing one of two layouts per track. A track with
 * no downloaded file path gets a row with a progress bar, remaining text and a cancel button. A
 * track with a path gets a row with a title, now-playing indicator and delete button. Each built
 * row's container is stored in a map keyed by track, so progress and remaining-time calls
 * forwarded by the activity can find the views to update. Edit mode decides whether the cancel and
 * delete controls show. Those clicks act on AudioTrackDownloadManager, drop the item and notify
 * the Listener, while tapping a completed row starts playing it on the AudioPlayer singleton.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.ViewUtil;

import java.util.HashMap;
import java.util.List;

public class NowPlayingDownloadsAdapter extends ArrayAdapter<AudioTrack>
{
	// Logging
	private static final String TAG = "NowPlayingDownloadsAdapter";
	
	// Layout
	private static final int CURRENT_DOWNLOAD_LAYOUT  = R.layout.now_playing_downloads_currently_downloading_row;
	private static final int COMPLETED_DOWNLOAD_LAYOUT  = R.layout.now_playing_downloads_downloaded_row;

	// Views for currently downloading layout
	private static final int CURRENT_DOWNLOAD_CONTAINER  = R.id.nowplaying_downloads_current_download_container;
	private static final int CURRENT_DOWNLOAD_TITLE      = R.id.nowplaying_downloads_current_download_title;
	private static final int CURRENT_DOWNLOAD_PROGRESS   = R.id.nowplaying_downloads_current_download_progress;
	private static final int CURRENT_DOWNLOAD_REMAINING  = R.id.nowplaying_downloads_current_download_remaining;
	private static final int CURRENT_DOWNLOAD_CANCEL_BUTTON  = R.id.nowplaying_downloads_current_download_cancel;
	private static final int CURRENT_DOWNLOAD_CANCEL_CONTAINER  = R.id.nowplaying_downloads_current_download_cancel_container;

	// Views for completed download layout
	private static final int COMPLETED_DOWNLOAD_CONTAINER  = R.id.nowplaying_downloads_downloaded_container;
	private static final int COMPLETED_DOWNLOAD_TITLE      = R.id.nowplaying_downloads_downloaded_title;
	private static final int COMPLETED_DOWNLOAD_DELETE_BUTTON  = R.id.nowplaying_downloads_downloaded_delete;
	private static final int COMPLETED_DOWNLOAD_PLAYING_INDICATOR  = R.id.nowplaying_downloads_downloaded_playing_indicator;
	private static final int COMPLETED_DOWNLOAD_LISTEN_PROGRESS_INDICATOR  = R.id.nowplaying_downloads_downloaded_listen_progress_indicator;
	
	// Always use this format for remaining
	private static final String CURRENT_DOWNLOAD_REMAINING_FORMAT = "%.2fMB of %.2fMB. %s remaining";

	// Used to post remaining-time updates to the views
	private final Handler currentDownloadProgressHandler = new Handler();
	
	// Use this to keep track of the views that need to be updated when progress changes or remaining changes
	private HashMap<AudioTrack, ViewGroup> currentDownloadViews = new HashMap<AudioTrack, ViewGroup>();
	
	// Controls whether we are in "edit" (delete) mode or not
	private boolean isInEditMode = false;

	// Listener for delete/cancel events
	private Listener listener = null;
	
	/**
	 * The layout passed to super is never inflated, because getView builds every row itself.
	 */
	public NowPlayingDownloadsAdapter(Context context, List<AudioTrack> audioTracks, Listener listener)  
	{
	    super(context, R.layout.now_playing_downloads_currently_downloading_row, audioTracks);
	    this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AudioTrack audioTrack = getItem(position);
		
		// The row layout depends only on the track, so the same position can switch layouts after
		// a download completes.
		return getDownloadView(audioTrack, convertView, position);
	}
	
	/*
	 * Public helpers used by NowPlayingDownloadsActivity
	 */

	public void progressChanged(AudioTrack audioTrack, long progress, long total)
	{
		// Tracks with no row built yet are ignored.
		if(currentDownloadViews.containsKey(audioTrack) == true)
		{
			ViewGroup container = currentDownloadViews.get(audioTrack);
			
			ProgressBar progressBar = (ProgressBar)container.findViewById(CURRENT_DOWNLOAD_PROGRESS);
			if(progressBar != null)
			{
				// Max and progress are set from the same pair of values. For example, 512 of 2048
				// shows a bar a quarter full.
				progressBar.setMax((int)total);
				progressBar.setProgress((int)progress);
			}
		}
	}

	public void remainingChanged(AudioTrack audioTrack, double currentMegabytes, double totalMegabytes, String remaining)
	{
		if(currentDownloadViews.containsKey(audioTrack) == true)
		{
			ViewGroup container = currentDownloadViews.get(audioTrack);
    		
			final Runnable runnable = getRemainingChangedRunnable(container, currentMegabytes, totalMegabytes, remaining);
			// The handler is bound to the looper of the thread that built this adapter, so the
			// text change is deferred onto that thread instead of running in the caller.
			currentDownloadProgressHandler.post(runnable);
		}
	}
	
	public boolean isEditing()
	{
		return isInEditMode;
	}
	
	public void setEditMode(boolean enabled)
	{
		// Notifying the data set redraws every row, because cancel and delete visibility and the
		// now-playing indicator all read this flag.
		isInEditMode = enabled;
	
		// Refresh the UI
		this.notifyDataSetChanged();
	}
	
	/*
	 * Private helpers
	 */
	
	private View.OnClickListener getOnClickListener(final int position, View view)
	{
		final NowPlayingDownloadsAdapter adapter = this;

		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The item is looked up by position when the click happens, not when the row is
				// built.
				AudioTrack audioTrack = adapter.getItem(position);
				AudioTrack currentAudioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();

				// Tapping the track that is already current does nothing. Otherwise the track is
				// played and the rows are redrawn so the indicator moves to it.
				if(currentAudioTrack == null || currentAudioTrack.matches(audioTrack) == false)
				{
					AudioPlayer.getInstance().play(audioTrack);
					
					adapter.notifyDataSetChanged();
				}
			}
		};
	}
	
	private View getDownloadView(AudioTrack audioTrack, View convertView, int position)
	{
		String downloadedFilePath = audioTrack.getDownloadedFilePath();
		
		View view;
		
		// A null or empty path means the file is not downloaded yet, so the in-progress row is
		// used.
		if(downloadedFilePath == null || downloadedFilePath.equals(""))
		{
			// Currently downloading view
			view = getCurrentDownloadView(audioTrack, convertView, position);
		}
		else
		{
			// Completely downloaded view
			view = getCompletedDownloadView(audioTrack, convertView, position);
		}
		
		return view;
	}
	
	private void setupNowPlayingIndicator(AudioTrack audioTrack, View view)
	{
		AudioTrack playingAudioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		
		ImageView imageView = (ImageView)view.findViewById(COMPLETED_DOWNLOAD_PLAYING_INDICATOR);
		
		// The indicator appears only on the current track's row, and never while editing.
		if(playingAudioTrack != null && playingAudioTrack.matches(audioTrack) == true && isInEditMode == false)
		{
			imageView.setVisibility(View.VISIBLE);
		}
		else
		{
			imageView.setVisibility(View.GONE);
		}
	}
	
	private void setupProgressIndicator(AudioTrack audioTrack, View view)
	{
		AudioTrack playingAudioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		
		// The listening progress indicator is looked up but not updated yet
		ImageView imageView = (ImageView)view.findViewById(COMPLETED_DOWNLOAD_LISTEN_PROGRESS_INDICATOR);
	}
	
	private View.OnClickListener getCancelButtonOnClickListener(final Button cancelButton, final int position)
	{
		final NowPlayingDownloadsAdapter adapter = this;

		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Cancel the download
				AudioTrack audioTrack = adapter.getItem(position);
				// Downloads are cancelled by the track's audio source, not by the track object.
				AudioTrackDownloadManager.getInstance().cancel(audioTrack.getAudioSource()); 
				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Do nothing, this ensures we don't attempt to cancel twice
					}
				});
				
				// Remove the item from our adapter
				adapter.remove(audioTrack);
			
				// And broadcast a message to the listener
				adapter.listener.onDownloadCanceled(audioTrack);
				
				// Refresh the UI
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	private View.OnClickListener getDeleteButtonOnClickListener(final int position)
	{
		final NowPlayingDownloadsAdapter adapter = this;

		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Delete the downloaded track
				AudioTrack audioTrack = adapter.getItem(position);
				// The manager deletes the file before the row is removed and the listener told.
				AudioTrackDownloadManager.getInstance().delete(audioTrack); 
				
				// Remove the item from our adapter
				adapter.remove(audioTrack);
			
				// And broadcast a message to the listener
				adapter.listener.onItemRemoved(audioTrack);
				
				// Refresh the UI
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	private void setupCancelButton(ViewGroup container, int position)
	{
		ViewGroup buttonContainer = (ViewGroup)container.findViewById(CURRENT_DOWNLOAD_CANCEL_CONTAINER);
		Button cancelButton = (Button)buttonContainer.findViewById(CURRENT_DOWNLOAD_CANCEL_BUTTON);
		// Visibility is set on the whole cancel container, not on the button alone.
		buttonContainer.setVisibility(isInEditMode ? View.VISIBLE :View.GONE);
		cancelButton.setOnClickListener(getCancelButtonOnClickListener(cancelButton, position));
	}
	
	private void setupDeleteButton(ViewGroup container, int position)
	{
		Button deleteButton = (Button)container.findViewById(COMPLETED_DOWNLOAD_DELETE_BUTTON);
		// Delete buttons show only in edit mode, but their click handler is attached either way.
		deleteButton.setVisibility(isInEditMode ? View.VISIBLE :View.GONE);
		deleteButton.setOnClickListener(getDeleteButtonOnClickListener(position));
	}
	
	private View getCompletedDownloadView(AudioTrack audioTrack, View convertView, int position)
	{
		// Every call inflates a new row. The put into the map below replaces the track's earlier
		// container, so callbacks reach the row built most recently.
		View view = ViewUtil.inflate(COMPLETED_DOWNLOAD_LAYOUT, null, getContext());
		
		ViewGroup container = (ViewGroup)view.findViewById(COMPLETED_DOWNLOAD_CONTAINER);
		
		// Set up the title
		TextView titleTextView = (TextView)container.findViewById(COMPLETED_DOWNLOAD_TITLE);
		titleTextView.setText(audioTrack.title);

		// Set up the now playing indicator
		setupNowPlayingIndicator(audioTrack, container);
		
		// Set up the indicator of the user's listening progress on this track
		setupProgressIndicator(audioTrack, container);
		
		// Set up the delete button
		setupDeleteButton(container, position);

		// Store the container so progress callbacks can update it
		currentDownloadViews.put(audioTrack, container);
		
		// Only completed rows respond to taps; in-progress rows have no row-level click handler.
		view.setOnClickListener(getOnClickListener(position, view));
		
		return view;
	}
	
	private View getCurrentDownloadView(AudioTrack audioTrack, View convertView, int position)
	{
		// A new in-progress row is inflated per call, and its container is registered so that
		// progressChanged and remainingChanged can update it.
		View view = ViewUtil.inflate(CURRENT_DOWNLOAD_LAYOUT, null, getContext());
		
		ViewGroup container = (ViewGroup)view.findViewById(CURRENT_DOWNLOAD_CONTAINER);
		
		// Set up title
		TextView titleTextView = (TextView)container.findViewById(CURRENT_DOWNLOAD_TITLE);
		titleTextView.setText(audioTrack.title);

		// Set up the cancel button
		setupCancelButton(container, position);

		// Store the container so progress callbacks can update it
		currentDownloadViews.put(audioTrack, container);
		
		return view;
	}
	
	private void updateRemaining(ViewGroup container, double currentMegabytes, double totalMegabytes, String remaining)
	{
		TextView remainingTextView = (TextView)container.findViewById(CURRENT_DOWNLOAD_REMAINING);
		// The values are rendered to two decimals. For example, 3.456, 10 and "2 min" give "3.46MB
		// of 10.00MB. 2 min remaining".
		String text = String.format(CURRENT_DOWNLOAD_REMAINING_FORMAT, currentMegabytes, totalMegabytes, remaining);
		remainingTextView.setText(text);
	}
	
	/**
	 * The values are captured as finals, so the posted update shows the numbers from when the
	 * callback arrived.
	 */
	private Runnable getRemainingChangedRunnable(final ViewGroup container, final double currentMegabytes, final double totalMegabytes, final String remaining)
	{
		return new Runnable()
		{
			@Override
			public void run() 
			{
				updateRemaining(container, currentMegabytes, totalMegabytes, remaining);
			}
		};
	}
	
    /**
     * The adapter calls the Listener after removing the item from itself and before redrawing.
     */
    public interface Listener
    {
    	void onDownloadCanceled(AudioTrack audioTrack);
    	void onItemRemoved(AudioTrack audioTrack);
    }
}
