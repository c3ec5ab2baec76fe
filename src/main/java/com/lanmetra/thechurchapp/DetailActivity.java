/*
 * Shows the detail screen for one media item, loaded from the URL carried in the launching
 * intent's data URI. onCreate hands that URL to the Lanmetra singleton with this activity as the
 * StructureDelegate. StructureLoaded parses the returned XML into mediaDetail and then fills the
 * views, including play, download and navigation buttons, sharing and an optional live-event
 * countdown. The mediaDetail field stays null until StructureLoaded runs, and the click listeners,
 * the countdown runnable and the audio and video methods all read it, so they rely on the load
 * having finished. A download tap goes through the AudioTrackDownloadManager singleton and, on
 * success, animates a copy of the artwork.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.api.StructureDelegate;
import com.lanmetra.thechurchapp.api.Lanmetra;
import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ImageUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.BetterImageView;

import java.util.Date;

/**
 * Implements StructureDelegate so that the loadStructure call in loadData reports back through
 * StructureLoaded or StructureLoadError.
 */
public class DetailActivity extends StatefulActivity implements StructureDelegate
{
    
    // ================================================================================ //
    //		PRIVATE STATIC MEMBERS
    // ================================================================================ //
    
    private static final String TAG = "DetailActivity";
    private static final String EVENT_AUDIO_START = "play audio start";
    private static final String EVENT_VIDEO_START = "play video start";
    private static final int LAYOUT = R.layout.detail;
    /**
     * Dynamic pre buttons get ids 1200 + i and post buttons 1300 + i, where i counts only visible
     * items; the click listeners rebuild the same ids to find the tapped item. The two ranges stay
     * apart only while there are fewer than 100 visible pre buttons.
     */
    private static final int PRE_BUTTON_ID_OFFSET = 1200;
    private static final int POST_BUTTON_ID_OFFSET = 1300;
    /**
     * Passed to the artwork view's setCornerRadius on every display pass.
     */
    private static final double CORNER_RADIUS = 8.0d;
    
    
    
    // ================================================================================ //
    //		PRIVATE MEMBERS
    // ================================================================================ //
    private MediaDetail mediaDetail;
    
    
    // ================================================================================ //
    //		LIFECYCLE
    // ================================================================================ //

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // init
        setContentView(LAYOUT);
        setBackgroundResource(R.drawable.background_themed);
		
        // get data from intent
        Intent sender = getIntent();
        // Without a data URI there is no URL to load, so the activity fails at once with an
        // exception instead of waiting for a load that never starts.
        if (sender.getData() == null)
        {
            throw new RuntimeException("DetailActivity received no data.");
        }
        
        // parse intent
        String feedUrl = sender.getData().toString();
        Log.i(TAG, feedUrl);
        
        // load data
        loadData(feedUrl);
        
	}
    
    /**
     * Reads mediaDetail throughout, so it must only run after StructureLoaded has set it. It is
     * called from StructureLoaded and again from countdownRunnable when a live event starts, so
     * each step must be repeatable: texts, visibility and listeners are set again and the dynamic
     * buttons are rebuilt.
     */
    protected void configureContentForDisplay() 
    {
        // find interface elements
        TextView title = (TextView)findViewById(R.id.detail_title);
        BetterImageView image = (BetterImageView)findViewById(R.id.detail_artwork);
        ImageView imageBorder = (ImageView)findViewById(R.id.detail_artwork_border);
        TextView subtitle = (TextView)findViewById(R.id.detail_subtitle);
        TextView subtitle1 = (TextView)findViewById(R.id.detail_alt1);
        TextView subtitle2 = (TextView)findViewById(R.id.detail_alt2);
        TextView subtitle3 = (TextView)findViewById(R.id.detail_alt3);
        LinearLayout buttons = (LinearLayout)findViewById(R.id.detail_buttons);
        LinearLayout preButtons = (LinearLayout)findViewById(R.id.detail_pre_buttons);
        LinearLayout postButtons = (LinearLayout)findViewById(R.id.detail_post_buttons);
        TextView countdown = (TextView)findViewById(R.id.detail_countdown);
        TextView description = (TextView)findViewById(R.id.detail_description);
        
        // configure image view
        {
            // set visible and display image
            image.setVisibility(View.VISIBLE);
            image.setCornerRadius(CORNER_RADIUS);
            
            // With no image source, the bundled detail_loader drawable is shown in place of loaded
            // artwork.
            if (mediaDetail.getImageSource() != null) 
            {
                getImageLoader().load(image, mediaDetail.getImageSource(), true);
            }
            else
            {
                image.setImageResource(R.drawable.detail_loader);
            }
        }
        
        // set details
        {
            title.setText(mediaDetail.title);
            description.setText(mediaDetail.description);

            // A null or empty subtitle uses GONE, so the row takes no space in the layout.
            if (mediaDetail.subtitle != null && !mediaDetail.subtitle.equals(""))
            {
                subtitle.setText(mediaDetail.subtitle);
                subtitle.setLineSpacing(-2f, 1f);
                subtitle.setVisibility(View.VISIBLE);
            }
            else
            {
                subtitle.setVisibility(View.GONE);
            }
            
            // Only the first three alternative rows are used and any extras are ignored. A row
            // that is missing leaves its text view unchanged, so it keeps whatever text the layout
            // or an earlier pass gave it.
            int altRows = mediaDetail.alternativeRows.size();
            if (altRows > 0)
            {
                subtitle1.setText(mediaDetail.alternativeRows.get(0));
            }
            
            if (altRows > 1)
            {
                subtitle2.setText(mediaDetail.alternativeRows.get(1));
            }
            
            if (altRows > 2)
            {
                subtitle3.setText(mediaDetail.alternativeRows.get(2));
            }
        }
        
        // set buttons
        {
            // Picks the state of the shared button group. A future live event shows the countdown
            // and a past one shows a fixed message. Otherwise the group is visible only when there
            // is both an audio URL and a playable video URL. For example, audio alone or video
            // alone hides it, and each single-medium case is covered by the separate play
            // containers below.
            if (mediaDetail.isFutureLiveEvent())
            {
                countdown.setVisibility(View.VISIBLE);
                // Running the runnable directly shows the first countdown text at once instead of
                // after one second; it then reposts itself.
                countdownRunnable.run();
                buttons.setVisibility(View.GONE);
            }
            else if (mediaDetail.isPastLiveEvent())
            {
                countdown.setVisibility(View.VISIBLE);
                // A past event gets fixed text and no ticking, since the runnable is never started
                // on this branch.
                countdown.setText("Event Concluded");
                buttons.setVisibility(View.GONE);
            }
            else if (mediaDetail.getAudioUrl() != null && !mediaDetail.hasPlayableVideoUrl())
            {
                countdown.setVisibility(View.GONE);
                buttons.setVisibility(View.GONE);
            }
            else if (mediaDetail.getAudioUrl() == null && mediaDetail.hasPlayableVideoUrl())
            {
                countdown.setVisibility(View.GONE);
                buttons.setVisibility(View.GONE);
            }
            else if (mediaDetail.getAudioUrl() != null && mediaDetail.hasPlayableVideoUrl())
            {
                countdown.setVisibility(View.GONE);
                buttons.setVisibility(View.VISIBLE);
            }
            else
            {
                countdown.setVisibility(View.GONE);
                buttons.setVisibility(View.GONE);
            }
            
            // Set up audio and video buttons
            boolean hasAudioVersion = (mediaDetail.getAudioUrl() != null && !mediaDetail.isFutureLiveEvent() && !mediaDetail.isPastLiveEvent());
            boolean hasVideoVersion = (mediaDetail.hasPlayableVideoUrl() && !mediaDetail.isFutureLiveEvent() && !mediaDetail.isPastLiveEvent());
            setupAudioButtons(hasAudioVersion, hasVideoVersion, mediaDetail.downloadable);
            setupVideoButtons(hasVideoVersion, hasAudioVersion);
        }
        
        // set sharing
        {
            SharingView sharingBar = (SharingView)findViewById(R.id.detail_sharing);
            
            // With no sharing data, the bar is hidden instead of shown empty.
            if (mediaDetail.sharing != null)
            {
                sharingBar.setSharing(mediaDetail.sharing);
                sharingBar.setStyle(0);
                sharingBar.setVisibility(View.VISIBLE);
            }
            else
            {
                sharingBar.setVisibility(View.GONE);
            }
        }
        
        // Populate buttons
        {
            // get uiconstants
            int shadowDy = this.getResources().getInteger(R.integer.button_shadow_dy);
            int shadowColor = this.getResources().getColor(R.color.button_shadow_color);
            int textColor = this.getResources().getColor(R.color.button_text_color);
            float textSize = ViewUtil.getDimensionInSP(this, R.dimen.button_text_size);
            // Width and height are converted from dip to pixels. The 13 top margin is passed
            // straight to setMargins, which takes pixels. One params object is shared by every
            // dynamic button.
            LinearLayout.LayoutParams buttonLayoutParams = 
                new LinearLayout.LayoutParams(ViewUtil.pixelsFromDIP(300.0), ViewUtil.pixelsFromDIP(40.0));
            buttonLayoutParams.setMargins(0, 13, 0, 0);
            
            // remove buttons from an earlier pass so they are not duplicated
            preButtons.removeAllViews();
            postButtons.removeAllViews();
            
            // create pre buttons
            int i = 0;
            // Hidden items are skipped before i is incremented, so ids stay consecutive. For
            // example, items [A, hidden B, C] give A the id 1200 and C the id 1201.
            for (NavigationItem item : mediaDetail.preButtons)
            {
                // ignore hidden items
                if (item.hideItem()) continue;
                
                // create button
                Button button = new Button(this);
                button.setBackgroundResource(R.drawable.button_full);
                button.setId(PRE_BUTTON_ID_OFFSET + i);
                button.setOnClickListener(preButtonListener);
                button.setShadowLayer(.1f, 0f, shadowDy, shadowColor);
                button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                button.setTextColor(textColor);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                button.setText(item.getName());
                
                // add to container
                preButtons.addView(button, buttonLayoutParams);
                
                // increase i
                i++;
            }
            
            // create post buttons
            i = 0;
            for (NavigationItem item : mediaDetail.postButtons)
            {
                // ignore hidden items
                if (item.hideItem()) continue;
                
                // create button
                Button button = new Button(this);
                button.setBackgroundResource(R.drawable.button_full);
                button.setId(POST_BUTTON_ID_OFFSET + i);
                button.setOnClickListener(postButtonListener);
                button.setShadowLayer(.1f, 0f, shadowDy, shadowColor);
                button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                button.setTextColor(textColor);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                button.setText(item.getName());
                
                // add to container
                postButtons.addView(button, buttonLayoutParams);
                
                // increase i
                i++;
            }
            
        }
        
        // set title bar
        getTitleBar().setTitle("");
    }
    
    /**
     * Finds the tapped item by repeating the creation numbering, skipping hidden items, and
     * comparing the clicked view with the view found by each id. This relies on hideItem giving
     * the same answers as when the buttons were built; otherwise an id would map to a different
     * item. The loop checks every item, and only the matching one triggers navigation.
     */
    View.OnClickListener preButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int i = 0;
            for (NavigationItem item : mediaDetail.preButtons)
            {
                // hidden items have no button, so they take no id
                if (item.hideItem()) continue;
                
                if (v == findViewById(i + PRE_BUTTON_ID_OFFSET))
                {
                    NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), DetailActivity.this);
                }
                i++;
            }
            
        }
    };
    
    /**
     * Works the same way as preButtonListener, but over postButtons with the 1300 offset.
     */
    View.OnClickListener postButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int i = 0;
            for (NavigationItem item : mediaDetail.postButtons)
            {
                // hidden items have no button, so they take no id
                if (item.hideItem()) continue;
                
                if (v == findViewById(i + POST_BUTTON_ID_OFFSET))
                {
                    NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), DetailActivity.this);
                }
                i++;
            }
            
        }
    };
    
    // ================================================================================ //
	//		COUNTDOWN
	// ================================================================================ //

    private void updateCountdown()
    {
        // Prefixes the formatted remaining time with the event_begins_in string resource,
        // separated by a space.
        TextView countdown = (TextView)findViewById(R.id.detail_countdown);
        countdown.setText(getString(R.string.event_begins_in) + " " + formatCountdown());
    }

    
    /**
     * Splits the seconds left until startDate into days, hours, minutes and seconds. Zero days,
     * hours or minutes are left out, but seconds are always shown. For example, 90061 s gives 1d,
     * then 3661 s left gives 1h, then 61 s left gives 1m and 1 s, so "1d 1h 1m 1s". Likewise 3605
     * s gives "1h 5s". A null startDate makes start a moment after now, which gives "0s".
     */
    private String formatCountdown()
    {
        StringBuilder result = new StringBuilder();
        
        // determine start date
        Date now = new Date();
        Date start;
        if (mediaDetail.startDate != null)
        {
            start = mediaDetail.startDate;
        }
        else 
        {
            start = new Date();
        }
        
        // determine coundown numbers
        int interval = (int)((start.getTime() - now.getTime()) / 1000);
        
        // Each unit is divided out and then subtracted, so the next unit sees only the remainder
        // (86400 s per day, 3600 s per hour, 60 s per minute).
        int d = interval / 86400;
        interval = interval - (d * 60 * 60 * 24);
        
        int h = interval / 3600;
        interval = interval - (h * 60 * 60);
        
        int m = interval / 60;
        interval = interval - (m * 60);
        
        int s = interval;
        
        // show appropriate strings
        boolean showDays = (d > 0);
        boolean showHours = (h > 0);
        boolean showMinutes = (m > 0);
        
        if (showDays)
        {
            result.append(d).append("d ");
        }
        if (showHours)
        {
            result.append(h).append("h ");
        }
        if (showMinutes)
        {
            result.append(m).append("m ");
        }
        result.append(s).append("s");
        
        return result.toString();
    }
    
    /**
     * A Handler built with no arguments binds to the looper of the creating thread. For an
     * activity field that is the main thread, so posted runnables can update views.
     */
    private Handler countdownHandler = new Handler();
    
    /**
     * While the event is still in the future, updates the text and reposts itself every 1000 ms;
     * once isFutureLiveEvent returns false it stops reposting. If the event then reports itself in
     * progress, the whole screen is rebuilt and configureContentForDisplay picks the branch for
     * the new state. onDestroy removes any pending post.
     */
    private Runnable countdownRunnable = new Runnable() 
    {
        @Override
        public void run()
        {
            if (mediaDetail.isFutureLiveEvent()) 
            {
                updateCountdown();
                countdownHandler.postDelayed(this, 1000);
            }
            if (mediaDetail.isInProgress())
            {
                configureContentForDisplay();
            }
        }
    };

    
    
    // ================================================================================ //
    //		DATA
    // ================================================================================ //
    
    /**
     * Loads the structure from {@link Lanmetra}.
     */
    private void loadData(String url)
    {
        // Passing this as the delegate routes the result to StructureLoaded or StructureLoadError.
        Lanmetra api = Lanmetra.getInstance();
        api.loadStructure(url, this);
    }
    
    /**
     * Show an error screen with desired title and message
     * @param title
     * @param message
     */
    private void showErrorScreen(String title, String message)
    {
        // set error message
        TextView errorTitle = (TextView)findViewById(R.id.error_title);
        // Fills the error_title view first; pending image loads are then cleared and the base
        // class's showError displays the message.
        errorTitle.setText(title);
        
        // stop async loaders
        getImageLoader().clearQueue();
        
        // show error
        showError(message);
    }
    

    /**
     * Sets mediaDetail before anything else reads it. showContent runs before
     * configureContentForDisplay fills the views.
     */
    public void StructureLoaded(String xml)
	{
        // parse
        DetailParser parser = new DetailParser();
        mediaDetail = parser.parse(xml);
        
        // set headers
        setTitle(mediaDetail.headerTitle);
        
        // display
        showContent();
        configureContentForDisplay();
	}

    /**
     * Logs the exception and shows a generic error screen. mediaDetail is not set here, so the
     * content views are never configured.
     */
    public void StructureLoadError(Exception e)
	{
        // log error
        Log.e(TAG, "Structure Load Error: " + e.toString());
        
        // display appropriate error
        showErrorScreen("Data Error", getString(R.string.error_handler_content));
	}
    
    
    // ================================================================================ //
    //		AUDIO
    // ================================================================================ //
    
    /**
     * Begin audio with streaming.
     */
    private void playAudio()
    {
        // hasPlayer only checks that the AudioPlayer singleton exists; otherwise the user gets a
        // "player not ready" toast and nothing plays.
        if (hasPlayer())
        {
            // get audio track
            AudioTrack track = mediaDetail.getAudioTrack();
            
            // log
            TheChurchApp.getSharedAnalytics().logEvent(track.getHandler (), "play");
            
            // play
            getPlayer().play(track);
            getPlayer().show(this);
        }
        else 
        {
            AppUtil.showToast(this, getString(R.string.error_player_not_ready));
        }
        
    }
    
    
    // ================================================================================ //
    //		VIDEO
    // ================================================================================ //
    /**
     * Begin playing associated video.
     */
    private void playVideo()
    {
        // Pauses any audio so it does not keep playing under the video. A streaming URL takes
        // priority and opens through an "rtsp" handler; otherwise the plain video URL goes through
        // a "video" handler.
        if (hasPlayer()) getPlayer().pause();
        NavigationHandler nh = mediaDetail.hasStreamingVideo() 
            ? new NavigationHandler("rtsp", mediaDetail.getStreamingVideoUrl())
            : new NavigationHandler("video", mediaDetail.getVideoUrl());
        NavigationHandler.loadHandler(TAG, nh, this);
    }
    

    // ================================================================================ //
    //		BUTTONS
    // ================================================================================ //
    
    
    private void setupAudioButtons(boolean hasAudio, boolean hasVideo, boolean downloadable)
    {
        // get outlets
        ViewGroup audioFull = (ViewGroup)findViewById(R.id.detail_play_audio_full_container);
        ViewGroup audioFullDownload = (ViewGroup)findViewById(R.id.detail_play_audio_full_download_container);
        ViewGroup audioHalf = (ViewGroup)findViewById(R.id.detail_play_audio_half_container);
        ViewGroup audioHalfDownload = (ViewGroup)findViewById(R.id.detail_play_audio_half_download_container);
        
        // set button visibility
        audioFull.setVisibility((!hasVideo && hasAudio && !downloadable) ? View.VISIBLE : View.GONE);
        audioFullDownload.setVisibility((!hasVideo && hasAudio && downloadable) ? View.VISIBLE : View.GONE);
        audioHalf.setVisibility((hasVideo && hasAudio && !downloadable) ? View.VISIBLE : View.GONE);
        audioHalfDownload.setVisibility((hasVideo && hasAudio && downloadable) ? View.VISIBLE : View.GONE);
        
        // Fetched even when no audio container is visible; the final local lets the download
        // listeners below capture it.
        final AudioTrack track = mediaDetail.getAudioTrack();
        
        // set button selection listeners
        ImageView buttonFull = (ImageView)audioFull.findViewById(R.id.detail_play_audio_button_action_main);
        ImageView buttonFullDownload = (ImageView)audioFullDownload.findViewById(R.id.detail_play_audio_button_action_cap);
        ImageView buttonFullMain = (ImageView)audioFullDownload.findViewById(R.id.detail_play_audio_button_action_main);
        
        ImageView buttonHalf = (ImageView)audioHalf.findViewById(R.id.detail_play_audio_button_action_main);
        ImageView buttonHalfDownload = (ImageView)audioHalfDownload.findViewById(R.id.detail_play_audio_button_action_cap);
        ImageView buttonHalfMain = (ImageView)audioHalfDownload.findViewById(R.id.detail_play_audio_button_action_main);
        
        // Listeners are attached to every container, including hidden ones, so a later pass that
        // shows a different container needs no extra wiring.
        buttonHalfDownload.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                downloadAudio(track);
            }
        });
        
        buttonHalf.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playAudio();
            }
        });
        
        buttonHalfMain.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playAudio();
            }
        });
        
        buttonFullDownload.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                downloadAudio(track);
            }
        });
        
        buttonFull.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playAudio();
            }
        });
        
        buttonFullMain.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playAudio();
            }
        });
    }
    
    
    private void setupVideoButtons(boolean hasVideo, boolean hasAudio)
    {
        // get outlets
        ViewGroup videoFull = (ViewGroup)findViewById(R.id.detail_play_video_full_container);
        ViewGroup videoHalf = (ViewGroup)findViewById(R.id.detail_play_video_half_container);
        
        // set button visibility
        videoFull.setVisibility((hasVideo && !hasAudio) ? View.VISIBLE : View.GONE);
        videoHalf.setVisibility((hasVideo && hasAudio) ? View.VISIBLE : View.GONE);
        
        // set button selection listeners
        ImageView buttonHalf = (ImageView)videoHalf.findViewById(R.id.detail_play_video);
        ImageView buttonFull = (ImageView)videoFull.findViewById(R.id.detail_play_video);
        
        buttonHalf.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playVideo();
            }
        });
        
        buttonFull.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                playVideo();
            }
        });
    }
    
    /*
        Download stuff
    */
    private Download.DownloadListener<AudioTrack> getDownloadListener()
    {
        // Every callback is empty, so progress, completion, cancel and errors of a download
        // started here have no effect on this screen. The only feedback is the toast or animation
        // in downloadAudio.
        return new Download.DownloadListener<AudioTrack>()
        {
            public void onProgressChanged(AudioTrack track, long current, long length)
            {
            }

            public void onRemainingChanged(AudioTrack track, double current, double length, String remaining)
            {
            }

            public void onDownloadComplete(AudioTrack track, String path)
            {
            }
            
            public void onCancelComplete(AudioTrack track)
            {
            }
            
            public void onError(AudioTrack track, Exception e)
            {
            }
            
        };
    }
    
    private void downloadAudio(AudioTrack track)
    {
        AudioTrackDownloadManager manager = AudioTrackDownloadManager.getInstance();
        // A track that is already stored, or whose audio source is already downloading, is not
        // started again; the user gets a toast instead.
        boolean currentlyDownloading = manager.hasDownloadedAudioTrack(track) || manager.isAlreadyDownloading(track.getAudioSource());
        if (currentlyDownloading)
        {
            // track already downloaded or downloading
            String message = getString(R.string.audioTrackDownloadingAlready);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (!manager.isExternalStorageAvailable())
        {
            // no external storage to download to
            String message = getString(R.string.audioTrackUnableToDownload);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else 
        {
            // The animation plays only when the manager reports that the download was started.
            if (manager.downloadAudioTrack(track, getDownloadListener()))
            {
                displayDownloadAnimation();
            }
        }
    }
    
    /**
     * Turns the artwork drawable into a bitmap at the view's current size, makes a mutable copy
     * and puts it in a new ImageView with the same layout params. The animation then moves this
     * copy while the real artwork stays in place.
     */
    private ImageView getCopyOfDetailArtwork()
    {
        BetterImageView imageView = (BetterImageView) findViewById(R.id.detail_artwork);
        Drawable drawable = imageView.getDrawable();
        Bitmap bitmap = ImageUtil.getBitmapFromDrawable(drawable, imageView.getWidth(), imageView.getHeight());
        Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), true);
        
        ImageView copiedImage = new ImageView(this);
        copiedImage.setLayoutParams(imageView.getLayoutParams());
        copiedImage.setImageBitmap(bitmapCopy);
        return copiedImage;
    }
    
    private Animation.AnimationListener getDownloadAnimationListener(final ImageView animatedImageView, final ViewGroup container)
    {
        // Looked up once when the listener is built, so the end callback does not need another
        // lookup.
        final ViewGroup contentView = (ViewGroup)findViewById(R.id.content_view);
        return new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) {}
            
            public void onAnimationRepeat(Animation animation) {}
            
            public void onAnimationEnd(Animation animation)
            {
                // Removes the temporary copy when the animation ends, and invalidates the content
                // view so the area it covered is redrawn.
                container.removeView(animatedImageView);
                contentView.invalidate();
            }
        };
    }
    
    /**
     * The listener is attached and the copy is added to detail_main before startAnimation, so the
     * end callback can always find and remove it.
     */
    private void displayDownloadAnimation()
    {
        ImageView animatedImageView = getCopyOfDetailArtwork();
        ViewGroup container = (ViewGroup)findViewById(R.id.detail_main);
        
        Animation downloadAnimation = AnimationUtils.loadAnimation(this, R.anim.detail_download);
        Animation.AnimationListener listener = getDownloadAnimationListener(animatedImageView, container);
        downloadAnimation.setAnimationListener(listener);
        
        container.addView(animatedImageView);
        animatedImageView.startAnimation(downloadAnimation);
    }
    
    /**
     * Returns the AudioPlayer singleton, which hasPlayer treats as possibly null.
     */
    private AudioPlayer getPlayer()
    {
        return AudioPlayer.getInstance();
    }

    private boolean hasPlayer()
    {
        return getPlayer() != null;
    }

    // ================================================================================ //
    //		MENU
    // ================================================================================ //
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Activities shown as a child of subtabs get no app menu entries here. Returning true
        // still lets the menu be shown.
        if (!this.isChildOfSubtabs())
        {
            ApplicationStructure.populateMenu(menu);
        }
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Every selection is forwarded to ApplicationStructure, and the method returns true
        // whatever the item is.
        super.onMenuItemSelected(featureId, item);
        ApplicationStructure.menuItemSelected(item, this);
        return true;
    }
    
    @Override
	public void onDestroy()
	{
		super.onDestroy();
        // Stops pending image loads for this destroyed screen.
        getImageLoader().clearQueue();
        // stop the countdown so it no longer touches destroyed views
        countdownHandler.removeCallbacks(countdownRunnable);
		// isFinishing is true only when the activity is really ending, not destroyed for something
		// like a configuration change; only then is the application told it might close.
		if (isFinishing())
		{
            TheChurchApp.applicationMightClose();
		}
		
	}

    
}
