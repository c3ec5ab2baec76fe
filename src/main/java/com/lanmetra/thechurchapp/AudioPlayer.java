/*
 * Wraps one Android MediaPlayer in a process-wide singleton that plays a playlist of audio tracks,
 * keeps its own copy of the player's state, and reports changes to registered listeners. Playing a
 * track goes playCurrentTrack, then playAudioTrack, then resolveThen (follows URL redirects on a
 * background thread and caches the result), then initialize (reset and setDataSource), then
 * prepare (prepareAsync), and finally onPrepared, which starts playback when auto-play is set and
 * seeks to the track's last position. While playback is Started, a one-second handler loop copies
 * the position into the current track, reports it, and saves the playlist and index to
 * SharedPreferences; the constructor reads these back. Each control checks the `state` field
 * before calling MediaPlayer, and onCompletion moves on to the next track.
 */
package com.lanmetra.thechurchapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.http.HttpRedirectResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class implements the five MediaPlayer callbacks itself, and the constructor registers this
 * one instance for each of them.
 */
@SuppressWarnings("deprecation")
public class AudioPlayer implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener
{
    private static final String    TAG                =  "AudioPlayer";
    private static final int PROGRESS_TIMER_REFRESH_MILLIS = 1000; // 1 second
    
    // SharedPreferences Saved Data Keys
    private static final String PLAYLIST_TRACK_FORMAT = "%s_now_playing_playlist_track_%d";
    /**
     * These are String.format templates whose %s is filled with the current application instance's
     * app key, so each key keeps its own saved data; for example, the app key "abc" gives
     * "abc_now_playing_playlist".
     */
    private static final String CURRENT_PLAYLIST  = "%s_now_playing_playlist";
    private static final String CURRENT_AUDIO_TRACK_INDEX = "%s_now_playing_audio_track_index";

    /**
     * Holds the singleton. release() sets it to null, and the getInstance() call that follows
     * builds a fresh player.
     */
    private static AudioPlayer instance;


    public static AudioPlayer getInstance() {
        // Locking on the class object means two threads calling at the same time create only one
        // instance.
        synchronized (AudioPlayer.class) {
            if (instance == null)
                instance = new AudioPlayer();
        }
        return instance;
    }
    
    /**
     * Releases the audio player resources.
     */
    public static void release() {
        // Runs only when the state is not Seeking, Preparing or Started, so a Paused, Prepared or
        // Stopped player is torn down too. The order matters: state is saved first, then the
        // service is stopped and unbound, then the MediaPlayer is released.
        if (!getInstance().isInUse()) {
            // Save audio player state for recovery next time the app is opened
            instance.saveState();

            // First kill the service if the audio player is not in use and the app is finished
            instance.unbindAudioService();

            Log.d(TAG, "Releasing Audio Player as the app is closing and it's not in use");
            // These are read before instance is cleared, because getInstance() below builds a new
            // AudioPlayer. Its constructor binds a new service, creates a new MediaPlayer and
            // loads saved state, and these values then overwrite what it loaded.
            final HashMap<String, AudioPlayerChangedListener> listeners = instance.listeners;
            final HashMap<String, Uri> resolvedUrls = instance.resolvedUrls;
            final ArrayList<AudioTrack> playlist = instance.playlist;
            final int currentAudioTrackIndex = instance.currentAudioTrackIndex;

            // Kill
            Log.d(TAG, "mediaPlayer.release");
            instance.mediaPlayer.release();
            instance.state = AudioPlayerState.End;
            instance = null;

            // Re-initialize audio player
            getInstance().listeners = listeners;
            getInstance().resolvedUrls = resolvedUrls;
            // setPlaylist resets the index to 0 for a non-null list, which is why the index is
            // restored only on the next line.
            getInstance().setPlaylist(playlist);
            getInstance().currentAudioTrackIndex = currentAudioTrackIndex;
        }
    }

    /**
     * Stops the service's work through onStop and stopSelf when it is connected, then unbinds the
     * connection held by the current instance.
     */
    private void unbindAudioService() {
        if (audioService != null) {
            audioService.onStop();
            audioService.stopSelf();
        }
        Context context = TheChurchApp.getContext();
        context.unbindService(instance.serviceConnection);
    }

    // Private Properties
    private AudioPlayerState       state = AudioPlayerState.Idle;
    /**
     * Set and cleared only by serviceConnection. It is null until the binding requested in the
     * constructor completes, which happens some time after construction.
     */
    private AudioPlayerService     audioService;
    private MediaPlayer            mediaPlayer;
    /**
     * Never null. setPlaylist replaces this object with a copy rather than filling it.
     */
    private ArrayList<AudioTrack>  playlist = new ArrayList<AudioTrack>();
    private String currentPlaylistUrl;
    /**
     * Index into playlist. getCurrentAudioTrack returns null when it is at or past the list size.
     */
    private int currentAudioTrackIndex = 0;
    /**
     * The percentage reported by onBufferingUpdate, from 0 to 100. getBufferedPercent ignores it
     * for local files.
     */
    private int bufferedPercent = 0;
    /**
     * Milliseconds; -1 means unknown. It is set in onPrepared and set back to -1 by stop().
     */
    private int duration                  = -1;
    private AudioPlayerState statePriorToSeek = AudioPlayerState.Idle; // Necessary because seek must first go to AudioPlayerState.Seeking before returning to the state the player was in prior to seeking.
    private Handler progressTimerHandler = new Handler();
    /**
     * Milliseconds copied from the track's lastPlayedPosition in initialize(AudioTrack).
     * seekAfterPrepared uses it only when it is positive and then sets it to -1.
     */
    private int positionToSeekAfterPrepared = -1;
    /**
     * Set by pause() while the player is Preparing. onPrepared then stops instead of notifying or
     * starting, and clears the flag.
     */
    private boolean prepareCanceled = false;
    private boolean fileIsLocal = false;
    /**
     * Decides whether onPrepared calls start(). In this class it is set true only by onCompletion,
     * so the next track starts on its own; pause during preparing and loadSavedState set it false.
     */
    private boolean shouldAutoPlay = false;
    /**
     * True only while saveState runs; the progress tick checks it before saving.
     */
    private boolean isSavingState = false;
    private Runnable progressTimerRunnable;
    
    /**
     * Bound in the constructor with BIND_AUTO_CREATE. The cast to AudioPlayerService.LocalBinder
     * assumes the service returns that binder type.
     */
    private ServiceConnection     serviceConnection  = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder rawBinder) {
            audioService = ((AudioPlayerService.LocalBinder) rawBinder)
                    .getService();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    // Audio Player Changed Listener Management
    private HashMap<String, AudioPlayerChangedListener> listeners = new HashMap<String, AudioPlayerChangedListener>();
    /**
     * Maps each original track URL to the URL reached after following redirects. resolveUrl and
     * resolveThen fill it, and release() carries it over to the new instance.
     */
    private HashMap<String, Uri> resolvedUrls = new HashMap<String, Uri>();
    
    /**
     * AudioPlayer Constructor.
     * Private so that the AudioPlayer can never be instantiated twice.
     * AudioPlayer is singleton.
     */
    private AudioPlayer() {
        // Instantiate the progress timer runnable before proceeding
        progressTimerRunnable = getProgressTimerRunnable();

        // Instantiate media player
        mediaPlayer = new MediaPlayer();

        // Setup media player
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        // Music stream type, so the device's media volume applies to playback.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(100f, 100f);

        // Instantiate Service
        Context context = TheChurchApp.getContext();
        // Binding is asynchronous, so audioService is still null when loadSavedState runs just
        // after this.
        context.bindService(new Intent(context, AudioPlayerService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Load saved audio player state
        loadSavedState();

    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
        // For local files this value is still recorded, but getBufferedPercent reports 100 to
        // listeners instead.
        bufferedPercent = percent;
        updateListeners(new ListenerCallback() {
            @Override
            public void handle(AudioPlayerChangedListener listener) {
                listener.onBufferedChanged(getBufferedPercent());
            }
        });
    }

    /**
     * Listeners hear about completion before the player moves on. On the last track the state
     * stays PlaybackCompleted and shouldAutoPlay stays true, so the next track prepared also
     * starts by itself.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // By setting shouldAutoPlay as true, we ensure that the next audio track will be played if one exists
        shouldAutoPlay = true;
        state = AudioPlayerState.PlaybackCompleted; // custom playback completed state to denote that the
                                                    // media player is done playing the audio track but
                                                    // we're still using the media player.

        updateListeners(new ListenerCallback() {
            @Override
            public void handle(AudioPlayerChangedListener listener) {
                listener.onPlaybackComplete(AudioPlayer.this);
            }
        });

        if (hasNextAudioTrack()) {
            playNextAudioTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, final int what, final int extra) {
        Log.e(TAG, "A media player error has occurred.\n" +
                   "\tWhat: " + Integer.toString(what) + "\n" +
                   "\tExtra: " + Integer.toString(extra));
        // Only reset() accepts Error among this class's state checks, so playing again goes
        // through initialize(AudioTrack), which resets first.
        state = AudioPlayerState.Error;
        updateListeners(new ListenerCallback() {
            @Override
            public void handle(AudioPlayerChangedListener listener) {
                listener.onErrored(AudioPlayer.this);
            }
        });
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared.  Media is ready fro playback!");
        // Prepared must be set before getMediaPlayerDuration, which only queries MediaPlayer in
        // Prepared and later states.
        state = AudioPlayerState.Prepared;
        duration = getMediaPlayerDuration();

        // Start up the player
        if (prepareCanceled) {
            Log.d(TAG, "Prepare has been canceled");
            // Leaves the player Stopped; prepare() accepts Stopped, so the track can be prepared
            // again later.
            stop();
            prepareCanceled = false;
        } else {
            updateListeners(getOnPreparedListenerCallback());
            if (shouldAutoPlay) {
                start();
            }
            // Seeking comes last: a track resumed at its place is started first, then seeks there.
            seekAfterPrepared();
        }
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        // Restores the state saved by seekToPosition; for example, a seek made while Paused
        // returns the player to Paused rather than Started.
        state = statePriorToSeek;
        updateListeners(new ListenerCallback() {
            @Override
            public void handle(AudioPlayerChangedListener listener) {
                listener.onSeekComplete(AudioPlayer.this);
            }
        });
    }

    public void addAudioPlayerChangedListener(AudioPlayerChangedListener listener) {
        if (listener != null) {
            // The key is the class name followed by the hash code, so adding the same listener
            // twice keeps a single entry. Listeners are then called in HashMap order, not in the
            // order they were added.
            String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
            if (!listeners.containsKey(key)) {
                listeners.put(key, listener);
            }
        }
    }

    public void removeAudioPlayerChangedListener(AudioPlayerChangedListener listener) {
        if (listener != null) {
            String key = listener.getClass().toString() + Integer.toString(listener.hashCode());
            if (listeners.containsKey(key)) {
                listeners.remove(key);
            }
        }
    }

    /**
     * Show the Audio Player UI
     */
    public void show(Context context) {
        Intent intent = new Intent(context, NowPlayingActivity.class);
        // Sets the activity's autoPlay extra. Playback here begins only from Stopped, Initialized
        // or Idle; in any other state the player is left as it is.
        intent.putExtra("autoPlay", true);


        context.startActivity(intent);


        if (this.getState() == AudioPlayerState.Stopped ||
                this.getState() == AudioPlayerState.Initialized ||
                this.getState() == AudioPlayerState.Idle)
            playCurrentTrack();
    }

    /**
     * Returns whether or not the audio player is in use.
     */
    public boolean isInUse() {
        // Paused, Prepared, Stopped and PlaybackCompleted count as not in use, which lets
        // release() tear the player down in those states.
        boolean inUse = (state == AudioPlayerState.Seeking || state == AudioPlayerState.Preparing || state == AudioPlayerState.Started);

        return inUse;
    }

    /**
     * Returns true if the audio player has an audio playlist.
     */
    public boolean hasPlaylist() {
        return this.playlist.size() > 0;
    }

    /**
     * Returns the playlist
     */
    public List<AudioTrack> getPlaylist() {
        return playlist;
    }

    /**
     * Sets the playlist
     */
    public void setPlaylist(List<AudioTrack> playlist) {
        // clear() runs on the old list before the field is replaced by a copy, so a list obtained
        // earlier from getPlaylist is emptied and no longer follows the player. With a null
        // argument the playlist ends up empty and the index is left unchanged.
        this.playlist.clear();
        if (playlist != null) {
            this.playlist = new ArrayList<AudioTrack>(playlist);
            currentAudioTrackIndex = 0;
        }
    }

    /*******************************************************
     * Media Player Controls
     * These are the controls used to control the media player
     *******************************************************/
    
    /**
     * Buffered %
     */
    public int getBufferedPercent() {
        // Local files are fully available, so they always report 100.
        return fileIsLocal ? 100 : bufferedPercent;
    }

    /**
     * Buffered position
     */
    public int getBuffered() {
        // For example, a duration of 200000 ms at 40 percent buffered gives 80000 ms.
        double percent = getBufferedPercent() / 100.0;
        return (int)(getDuration() * percent);
    }

    /**
     * Position in ms
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
       // MediaPlayer allows getCurrentPosition only in these states. Preparing, Seeking, Error and
       // End report 0 without querying it.
       if (state == AudioPlayerState.Idle ||
                state == AudioPlayerState.Initialized ||
                state == AudioPlayerState.Prepared ||
                state == AudioPlayerState.Started ||
                state == AudioPlayerState.Paused ||
                state == AudioPlayerState.Stopped ||
                state == AudioPlayerState.PlaybackCompleted) {
            
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        
        return currentPosition;
    }

    public void seekToPosition(int positionInMillisToSeekTo) {
        // Calls made in any other state are ignored silently. The state changes to Seeking only
        // after seekTo is issued, and onSeekComplete later restores statePriorToSeek.
        if (state == AudioPlayerState.Prepared ||
                state == AudioPlayerState.Started ||
                state == AudioPlayerState.Paused ||
                state == AudioPlayerState.PlaybackCompleted) {
            int correctedSeekPosition = correctSeekPosition(positionInMillisToSeekTo);
            statePriorToSeek = getState();

            Log.d(TAG, "mediaPlayer.seekTo: " + Integer.toString(correctedSeekPosition));
            mediaPlayer.seekTo(correctedSeekPosition);

            state = AudioPlayerState.Seeking;
        }
    }

    /**
     * Returns the AudioPlayerState
     */
    public AudioPlayerState getState() {
        return state;
    }

    /**
     * Track Duration in ms
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Returns the current audio track object from the playlist
     */
    public AudioTrack getCurrentAudioTrack() {
        // Returns null for an empty playlist, which callers that dereference the result must allow
        // for.
        return playlist.size() > currentAudioTrackIndex ? playlist.get(currentAudioTrackIndex) : null;
    }

    /**
     * Returns whether or not the audio player is currently playing audio
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        // Uses the same allowed-state list as getCurrentPosition and returns false in the other
        // states.
        if (state == AudioPlayerState.Idle ||
                state == AudioPlayerState.Initialized ||
                state == AudioPlayerState.Prepared ||
                state == AudioPlayerState.Started ||
                state == AudioPlayerState.Paused ||
                state == AudioPlayerState.Stopped ||
                state == AudioPlayerState.PlaybackCompleted) {
            
            Log.d(TAG, "mediaPlayer.isPlaying: " + Boolean.toString(mediaPlayer.isPlaying()));
            isPlaying = mediaPlayer.isPlaying();
        }
            
        return isPlaying;
    }
    
    public boolean hasPreviousAudioTrack() {
        return currentAudioTrackIndex > 0;
    }
    
    public boolean hasNextAudioTrack() {
        // For example, with 3 tracks and index 2 there is no next track, because 3 > 3 is false.
        return playlist.size() > (currentAudioTrackIndex + 1);
    }
    
    public int getPlaylistPosition() {
        return currentAudioTrackIndex;
    }

    public void startPlaylistAtPosition(int position) {
        // Stops the current track, moves to the new position and plays it from 0 ms; a position at
        // or past the list size does nothing.
        if (position < playlist.size()) {
            stop();
            currentAudioTrackIndex = position;
            playCurrentTrack(true);
        }
    }
    
    /**
     * Plays a single audio track and ensures that the playlist is only the one audio track.
     */
    public void play(AudioTrack audioTrack) {
        // reset() runs first so the player is Idle for the new data source, and setPlaylist sets
        // the index to 0.
        reset();
        ArrayList<AudioTrack> playlist = new ArrayList<AudioTrack>();
        playlist.add(audioTrack);
        setPlaylist(playlist);
        playCurrentTrack();
    }

    public void start() {
        if (state == AudioPlayerState.Prepared ||
                    state == AudioPlayerState.Paused ||
                    state == AudioPlayerState.PlaybackCompleted) {

            Log.d(TAG, "mediaPlayer.start");
            mediaPlayer.start();
            state = AudioPlayerState.Started;
            // Starts the one-second progress loop. It re-posts itself only while the state stays
            // Started; a tick still pending from before a quick pause is dropped first.
            progressTimerHandler.removeCallbacks(progressTimerRunnable);
            progressTimerRunnable.run();
            
            Intent intent = new Intent(TheChurchApp.getContext(),
                    AudioPlayerService.class);
            // Asks the bound service to start itself, so playback is backed by a started service
            // from here on.
            audioService.startService(intent);
        }
    }

    public void playCurrentTrack() {
        playCurrentTrack(false);
    }

    public void playCurrentTrack(boolean playFromBeginning) {
        final AudioTrack audioTrack = getCurrentAudioTrack();
        // Zeroing lastPlayedPosition makes positionToSeekAfterPrepared 0, so seekAfterPrepared
        // skips the seek. When this flag is true the playlist must not be empty, because the track
        // is dereferenced.
        if (playFromBeginning) {
            audioTrack.lastPlayedPosition = 0;
        }
        playAudioTrack(audioTrack);
    }

    public void playPreviousAudioTrack() {
        if (hasPreviousAudioTrack()) {
            stop();
            currentAudioTrackIndex--;
            playCurrentTrack(true); // always call previous music from the beginning
        }
    }

    public void playNextAudioTrack() {
        if (hasNextAudioTrack()) {
            stop();
            currentAudioTrackIndex++;
            playCurrentTrack(true);
        }
    }

    public void pause() {
        // Calling this while already Paused simply pauses again. During Preparing it only marks
        // the prepare as canceled, and onPrepared acts on that later. Any other state is ignored.
        if (state == AudioPlayerState.Started || state == AudioPlayerState.Paused) {
            Log.d(TAG, "mediaPlayer.pause");
            mediaPlayer.pause();
            state = AudioPlayerState.Paused;
        } else if (state == AudioPlayerState.Preparing) {
            prepareCanceled = true;
            shouldAutoPlay = false;
        }
    }

    public void stop() {
        // Stopped is included because MediaPlayer allows stop from Stopped. Buffer and duration
        // are cleared so listeners do not see the old track's values.
        if (state == AudioPlayerState.Started ||
                state == AudioPlayerState.PlaybackCompleted ||
                state == AudioPlayerState.Paused ||
                state == AudioPlayerState.Prepared ||
                state == AudioPlayerState.Stopped) {
            Log.d(TAG, "mediaPlayer.stop");
            mediaPlayer.stop();
            state = AudioPlayerState.Stopped;
            bufferedPercent = 0;
            duration = -1;
        }
    }

    /*******************************************************
     * Callback Methods
     *******************************************************/

    public void localFileHasBeenDeleted(final AudioTrack track) {
        // The deleted track is compared only while MediaPlayer reports playing, and a match ends
        // in Stopped. Listeners are told about the deletion in every case.
        if (isPlaying()) {
            // Stop playback if the deleted track is the one currently playing
            AudioTrack currentTrack = getCurrentAudioTrack();
            if (currentTrack.matches(track)) {
                pause();
                stop();
            }
        }

        updateListeners(new ListenerCallback() {
            @Override
            public void handle(AudioPlayerChangedListener listener) {
                listener.onLocalAudioTrackDeleted(track, AudioPlayer.this);
            }
        });
    }

    /**
     * Save Audio Track
     */
    public void saveAudioTrack(String key, AudioTrack audioTrack, SharedPreferences.Editor editor) {
        String value = AudioTrack.serialize(audioTrack);
        // The serialized track is stored as Base64 text, and the DEFAULT flag inserts line breaks
        // in long output.
        value = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
        Log.d(TAG, "Saving track: " + key);
        editor.putString(key, value);
    }

    @Override
    public String toString() {
        String string = String.format("%s\n\tPlaylist Count: %d\n\tCurrent Track Index: %d\n\tCurrent Track Duration: %d\n\tCurrent Track Position: %d\n\tBuffered Percent: %d\n\tState: %s",
                TAG,
                playlist.size(),
                currentAudioTrackIndex,
                duration,
                getCurrentPosition(),
                bufferedPercent,
                state.toString());

        return string;
    }

    /*******************************************************
     * Private Methods
     *******************************************************/

    private int correctSeekPosition(int positionInMillisToSeekTo) {
        final int bufferedPositionInMillis = getBuffered();
        final int durationInMillis = getDuration();
        final boolean isTryingToSeekPastBuffer = positionInMillisToSeekTo > bufferedPositionInMillis;
        // API levels above 7, or local files, may seek beyond the buffered part. For example, with
        // a stream of 300000 ms buffered to 50 percent (150000 ms) on API 7, a seek to 200000 ms
        // is clamped to 150000 ms.
        final boolean playerAllowsSeekPastBuffer = Build.VERSION.SDK_INT > 7 || fileIsLocal;

        int correctedPosition = positionInMillisToSeekTo;

        // If the position we want to seek is past the buffered section of the audio track and the player
        // can't seek past the buffer, then clamp the correctedPosition to the max buffered position.
        if (isTryingToSeekPastBuffer && !playerAllowsSeekPastBuffer) {
            correctedPosition = bufferedPositionInMillis;
        }

        return correctedPosition;
    }

    private void seekAfterPrepared() {

        // Uses the same rule as correctSeekPosition. When it fails, the pending position stays
        // until the next initialize(AudioTrack) overwrites it.
        if (positionToSeekAfterPrepared > 0 && (Build.VERSION.SDK_INT > 7 || fileIsLocal)) {
            Log.d(TAG, "Seeking to previously listened to spot");
            seekToPosition(positionToSeekAfterPrepared);
            positionToSeekAfterPrepared = -1;
        }
    }

    private ListenerCallback getOnPreparedListenerCallback() {
        return new ListenerCallback() {
            @Override
            public void handle(AudioPlayerChangedListener listener) {
                listener.onPrepared(AudioPlayer.this);
            }
        };
    }

    private Runnable getProgressTimerRunnable() {
        return new Runnable() {
            public void run() {
                // The loop re-posts itself only while Started, so pause, stop, completion and
                // errors all end it at the next tick.
                if (getState() == AudioPlayerState.Started) {
                    updateListeners(new ListenerCallback() {
                        @Override
                        public void handle(AudioPlayerChangedListener listener) {
                            // This runs once per listener. With no listeners registered, the
                            // track's position is neither recorded nor saved.
                            AudioTrack currentAudioTrack = getCurrentAudioTrack();
                            int position = getCurrentPosition();
                            int duration = getDuration();

                            // initialize(AudioTrack) later copies this value into
                            // positionToSeekAfterPrepared, which is what makes a track resume
                            // where it left off.
                            currentAudioTrack.lastPlayedPosition = position;

                            listener.onPositionChanged(position, duration);

                            // Save audio track changes so it can later be restored if the audio player needs to be released
                            if (!isSavingState)
                                saveState();
                        }
                    });

                    // Posts back to the handler created with the instance, so every tick runs on
                    // the thread that constructed the player.
                    progressTimerHandler.postDelayed(this, PROGRESS_TIMER_REFRESH_MILLIS);
                }
            }
        };
    }

    private void updateListeners( ListenerCallback listenerCallback) {
        // Invokes the callback once for each registered listener; with none registered, nothing
        // happens.
        Iterator<Map.Entry<String, AudioPlayerChangedListener>> it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AudioPlayerChangedListener> pair = it.next();
            AudioPlayerChangedListener l = pair.getValue();
            listenerCallback.handle(l);
        }
    }

    /**
     * Its handle method is empty; each call site passes an anonymous subclass that overrides it
     * with one listener call.
     */
    private class ListenerCallback {
        public void handle(AudioPlayerChangedListener listener) {

        }
    }

    private Uri resolveUrl(String url) {
        Uri resolvedUrl;

        // A cache hit makes no network request; resolveThen normally fills the cache before
        // initialize(AudioTrack) calls this.
        if (resolvedUrls.containsKey(url)) {
            resolvedUrl = resolvedUrls.get(url);
        } else {
            // The WebView is created only to read the platform user agent for the redirect
            // request. The request runs synchronously on the calling thread; playing and restoring
            // a track go through resolveThen first, which has made it on a background thread.
            WebView view = new WebView(TheChurchApp.getContext());
            String ua = view.getSettings().getUserAgentString();
            HttpRedirectResolver resolver = new HttpRedirectResolver(ua);
            Uri uri = Uri.parse(url);
            resolvedUrl = resolver.executeSynchronously(uri);
            resolvedUrls.put(url, resolvedUrl);
        }

        return resolvedUrl;
    }

    /**
     * Runs the step then once the track's URL is resolved: at once when it already is, else after
     * the request has run on a background thread, back on this thread and only if the track is
     * still the current one and no other request for it has gone on to prepare it meanwhile.
     */
    private void resolveThen(final AudioTrack audioTrack, final Runnable then) {
        // A null track, a null URL or an already-cached URL runs the step right away on the
        // calling thread.
        final String url = audioTrack == null ? null : audioTrack.getAudioSource();
        if (url == null || resolvedUrls.containsKey(url)) {
            then.run();
            return;
        }
        // The handler is bound to the calling thread, so the result is posted back there; that
        // thread needs a Looper.
        final Handler handler = new Handler();
        final HttpRedirectResolver resolver = new HttpRedirectResolver(new WebView(TheChurchApp.getContext()).getSettings().getUserAgentString());
        new Thread(new Runnable() {
            public void run() {
                final Uri resolvedUrl = resolver.executeSynchronously(Uri.parse(url));
                handler.post(new Runnable() {
                    public void run() {
                        resolvedUrls.put(url, resolvedUrl);
                        // The resolved URL is cached in any case. The step runs only if this track
                        // is still current and the player is still Idle, Initialized, Stopped or
                        // Error, so a result for a track the user has left, or for one already
                        // being prepared, goes no further.
                        if (audioTrack == getCurrentAudioTrack() && (state == AudioPlayerState.Idle ||
                                state == AudioPlayerState.Initialized ||
                                state == AudioPlayerState.Stopped ||
                                state == AudioPlayerState.Error))
                            then.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Initialize audio track in media player if the state deems its his time to.
     */
    private void playAudioTrack(final AudioTrack audioTrack) {
        Log.d(TAG, "start playAudioTrack");

        if (audioTrack != null) {
            resolveThen(audioTrack, new Runnable() {
                public void run() {
                    // initialize resets the player and sets its data source, and prepare only acts
                    // once that has reached Initialized.
                    initialize(audioTrack);
                    prepare();
                }
            });
        }

        Log.d(TAG, "end playAudioTrack");
    }

    private int getMediaPlayerDuration() {
        int currentDuration = -1;

        // Duration is queried only where MediaPlayer allows it; otherwise the result is -1.
        if (state == AudioPlayerState.Prepared ||
                state == AudioPlayerState.Started ||
                state == AudioPlayerState.Paused ||
                state == AudioPlayerState.Stopped ||
                state == AudioPlayerState.PlaybackCompleted) {

            Log.d(TAG, "mediaPlayer.getDuration");
            currentDuration = mediaPlayer.getDuration();
        }

        return currentDuration;
    }

    private void initialize(AudioTrack audioTrack) {
        if (audioTrack != null) {
            String downloadedFilePath = audioTrack.getDownloadedFilePath();
            // The stream URL is resolved even when a downloaded file will be played instead.
            String audioSource = resolveUrl(audioTrack.getAudioSource()).toString();
            // A null or empty path counts as not local.
            fileIsLocal = downloadedFilePath != null && !downloadedFilePath.equals("");
            positionToSeekAfterPrepared = audioTrack.lastPlayedPosition;
            String filePathtoUse = fileIsLocal ?
                    downloadedFilePath :
                    audioSource;
            
            // Reset audio track so we can initialize and prepare the media player
            reset();
            // reset() leaves Preparing, Seeking and End unchanged, and in those states this
            // overload does nothing.
            initialize(filePathtoUse);
        }
    }

    private void initialize(String data) {
        if (state == AudioPlayerState.Idle) {
            try {
                Log.d(TAG, "mediaPlayer.setDataSource. file path: " + data);
                // If this throws, the error reaches the listeners as the player's own errors do,
                // and the following prepare() does nothing.
                mediaPlayer.setDataSource(data);
                state = AudioPlayerState.Initialized;
            } catch (IOException e) {
                Log.e(TAG, "IO Exception while streaming audio\n" + e);
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void prepare() {
        // Stopped is accepted because MediaPlayer can prepare again from Stopped. prepareAsync
        // returns at once, and onPrepared follows later.
        if (state == AudioPlayerState.Initialized ||
                state == AudioPlayerState.Stopped) {

            Log.d(TAG, "mediaPlayer.prepareAsync");
            mediaPlayer.prepareAsync();
            state = AudioPlayerState.Preparing;
        }
    }

    private void reset() {
        // The buffer value is cleared even when the state check below skips the reset.
        bufferedPercent = 0;
        // Preparing, Seeking and End are left alone; every other state returns the player to Idle.
        if (state == AudioPlayerState.Idle ||
                state == AudioPlayerState.Initialized ||
                state == AudioPlayerState.Prepared ||
                state == AudioPlayerState.Started ||
                state == AudioPlayerState.Paused ||
                state == AudioPlayerState.Stopped ||
                state == AudioPlayerState.PlaybackCompleted ||
                state == AudioPlayerState.Error) {
            Log.d(TAG, "mediaPlayer.reset");
            mediaPlayer.reset();
            state = AudioPlayerState.Idle;
        }
    }

    /**
     * Saves the audio player state to SharedPreferences
     */
    private void saveState() {
        // Nothing is written for an empty playlist, so values saved earlier remain. commit()
        // writes synchronously on the calling thread.
        isSavingState = true;

        if (playlist.size() > 0) {
            String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
            String serializedPlaylist = AudioTrackStore.serializeAudioTrackArrayList(playlist);
            String encodedPlaylist = Base64.encodeToString(serializedPlaylist.getBytes(), Base64.DEFAULT);

            SharedPreferences sharedPrefs = TheChurchApp.getSharedPreferences();
            SharedPreferences.Editor editor = sharedPrefs.edit();

            // Audio track index
            editor.putInt(String.format(CURRENT_AUDIO_TRACK_INDEX, appKey), currentAudioTrackIndex);

            // Audio playlist
            editor.putString(String.format(CURRENT_PLAYLIST, appKey), encodedPlaylist);

            editor.commit();
        }

        isSavingState = false;
    }

    /**
     * Loads the audio player state from SharedPreferences
     */
    private void loadSavedState() {
        // Clearing first means a missing application instance or missing saved data leaves an
        // empty playlist.
        playlist.clear();

        SharedPreferences sharedPrefs = TheChurchApp.getSharedPreferences();
        ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
        if (appInstance != null) {
            Log.d(TAG, "Loading saved Audio Player state to Shared Preferences");
            String appKey = appInstance.getAppKey();

            // Audio playlist
            String savedPlaylist = sharedPrefs.getString(String.format(CURRENT_PLAYLIST, appKey), null);
            if (savedPlaylist != null) {
                String decodedPlaylist = new String(Base64.decode(savedPlaylist, Base64.DEFAULT));
                ArrayList<AudioTrack> restoredPlaylist = AudioTrackStore.deserializeAudioTrackArrayList(decodedPlaylist);

                // The restored track is only given a data source here, not prepared. A later
                // show() starts it from Initialized, and the saved index is read after this block
                // because setPlaylist sets it to 0.
                shouldAutoPlay = false;
                setPlaylist(restoredPlaylist);

                final AudioTrack audioTrackToUse = getCurrentAudioTrack();
                // When the URL is not cached yet, initialize runs later on this thread, and only
                // if the track is still current at that point.
                resolveThen(audioTrackToUse, new Runnable() {
                    public void run() {
                        initialize(audioTrackToUse);
                    }
                });
            }

            // Audio track index
            currentAudioTrackIndex = sharedPrefs.getInt(String.format(CURRENT_AUDIO_TRACK_INDEX, appKey), 0);
        }
    }

    /**
     * Each method matches one notification call in AudioPlayer: completion, errors, seek
     * completion and preparation come from the MediaPlayer callbacks, and position updates come
     * from the one-second tick.
     */
    public interface AudioPlayerChangedListener {

        public void onLocalAudioTrackDeleted(AudioTrack audioTrack, AudioPlayer source);

        public void onPlaybackComplete(AudioPlayer player);

        public void onErrored(AudioPlayer player);

        /**
         * Both values are in milliseconds, and duration is -1 while it is unknown.
         */
        public void onPositionChanged(int pos, int duration);

        public void onBufferedChanged(int percent);

        public void onSeekComplete(AudioPlayer player);

        public void onPrepared(AudioPlayer player);

    }

}
