/*
 * Runs as a bound Android service that keeps an ongoing status-bar notification in step with the
 * shared AudioPlayer's current track, and pauses playback when a phone call rings or is answered.
 * onCreate registers the call-state listener, subscribes to player events and starts the timer.
 * onStart and onPrepared both go through displayNotification, which builds the notification once
 * and afterwards only refreshes its text. When playback completes with no following track, the
 * service clears the notification, cancels the timer and stops itself; onDestroy pauses the player
 * and undoes each registration made in onCreate. Show, update and cancel all use
 * R.string.audio_service_started as the notification id, so they always act on the same entry.
 */
package com.lanmetra.thechurchapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerService extends Service implements AudioPlayer.AudioPlayerChangedListener
{
	private static final String TAG = "AudioPlayerService";
	private static final long INTERVAL_IN_MILLIS = 5000L;
	private NotificationManager notificationMgr;
	/**
	 * Every binding client gets this one LocalBinder, and its getService returns this same
	 * instance, so all clients share the same player and notification state.
	 */
	private final IBinder binder = new LocalBinder();
	private String notificationText;
	private Notification notification;
    private PendingIntent contentIntent;
	/**
	 * A java.util.Timer cannot schedule new tasks once it has been cancelled, so after stopTimer
	 * runs this timer can no longer be started.
	 */
	private Timer timer = new Timer();
    private AudioPlayer player;

	public AudioPlayer getPlayer()
    {
        return player;
    }

    public void onCreate()
	{
		this.notificationMgr = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		
		// Register for phone state change notifications
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);        
        // The listener is kept in a field so that onDestroy can pass the same object with
        // LISTEN_NONE to unregister it.
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        player = AudioPlayer.getInstance();
        // The listener added here is removed in onDestroy; until then, player events arrive in the
        // callbacks below.
        player.addAudioPlayerChangedListener(this);
        
        startTimer();
	}

	@SuppressWarnings("deprecation")
    @Override
	public void onStart(Intent intent, int startid) {
	    LogUtil.d(TAG, "onStart");
	    displayNotification();
	}
	
    public void onStop(Intent intent)
    {
    }
	
    /**
     * Cancels the notification and the timer but leaves the service running; onPlaybackComplete
     * calls it just before stopSelf.
     */
    public void onStop()
    {
        LogUtil.d(TAG, "onStop");
        notificationMgr.cancel(R.string.audio_service_started);
	    stopTimer();
	}
	
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        
        // Pausing comes first so audio does not keep playing after the service is gone; the
        // notification and listeners are then released in turn.
        player.pause();
        notificationMgr.cancel(R.string.audio_service_started);
        stopTimer();
        player.removeAudioPlayerChangedListener(this);
        ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    }

	public void onBufferedChanged(int percent) { }
    public void onErrored(AudioPlayer audioPlayer) { }
    
    @Override
    public void onPlaybackComplete(AudioPlayer audioPlayer) {
        // Only the end of the last track stops the service; while hasNextAudioTrack is true, the
        // service and its notification stay up.
        if (!getPlayer().hasNextAudioTrack())
        {
            onStop();
            stopSelf();
        }
    }
    
    public void onPositionChanged(int position, int duration) { }
    public void onSeekComplete(AudioPlayer audioPlayer) { }
    public void onLocalAudioTrackDeleted(AudioTrack audioTrack, AudioPlayer audioPlayer) { }
    /**
     * Refreshing here lets the notification title follow each newly prepared track.
     */
    public void onPrepared(AudioPlayer audioPlayer) {  displayNotification(); }
    
    public class LocalBinder extends Binder
    {
        AudioPlayerService getService()
        {
            return AudioPlayerService.this;
        }
    }

    private void startTimer()
    {
        // The delay of 0 runs the task at once, and it then repeats every INTERVAL_IN_MILLIS (5000
        // ms).
        timer.scheduleAtFixedRate( new TimerTask()
        {
            public void run()
            {

            }

        }, 0, INTERVAL_IN_MILLIS );

    }

    private void stopTimer()
    {
        if ( timer != null )
        {
            timer.cancel();
        }
    }

    
    private PhoneStateListener mPhoneListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // RINGING and OFFHOOK both pause the player. IDLE does not resume it, so playback
            // stays paused after the call ends.
            switch (state)
            {
                case TelephonyManager.CALL_STATE_RINGING:
                    pauseAudio();
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    pauseAudio();
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // Do nothing
                    break;

                default:
                    Log.i(TAG, "Unknown phone state: " + state);
            }
        }
    };
    
    private void pauseAudio()
    {
        player.pause();
    }
    
    private void displayNotification()
    {
        // If there is no current track, nothing changes and any notification already shown keeps
        // its old text.
        AudioTrack activeTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
        if (activeTrack != null)
        {
            notificationText = activeTrack.title;
            // notification stays null until showNotification has built one, so the first call
            // builds it and later calls only re-post the new text.
            if (notification == null)
            {
                showNotification();
            }
            else
            {
                updateNotification();
            }
        }
    }
    
    private void showNotification()
    {
        // If the player or its track is missing, the timer is stopped and notification stays null,
        // so the next displayNotification tries to build it again.
        if (player != null && player.getCurrentAudioTrack() != null)
        {
            notificationText = player.getCurrentAudioTrack().title;
            
		    this.notification = new Notification(R.drawable.icon, "", System.currentTimeMillis());
		    // NO_CLEAR and ONGOING_EVENT keep the user from swiping it away; only the cancel calls
		    // in onStop and onDestroy remove it.
		    this.notification.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);
		    Intent intent = new Intent(this, NowPlayingActivity.class);
	        // Tapping the notification opens NowPlayingActivity.
	        contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
	        updateNotification();
	    }
        else
        {
	        stopTimer();
	    }
	}
    
    private void updateNotification()
    {
        // Posting with the same id replaces the existing entry instead of adding a second one.
        notification.setLatestEventInfo(this, getText(R.string.audio_service_label), notificationText, contentIntent);
        notification.tickerText = notificationText;
        notificationMgr.notify(R.string.audio_service_started, notification);
    }
}
