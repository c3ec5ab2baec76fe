/*
 * Keeps the app-wide record of finished audio downloads, keyed by each track's audio source
 * string, and persists it in SharedPreferences. getInstance creates the single instance lazily.
 * Its constructor restores the saved map, then merges in and removes any tracks stored under older
 * per-file keys. DownloadManager performs the transfers and calls back onDownloadComplete, onError
 * or onCancelComplete. Completion records the local path and saves, and all three callbacks end
 * with downloadComplete for the source. Saving serializes the whole map through AudioTrackStore,
 * Base64-encodes it and writes it under the TAG key, so every add or delete rewrites the full
 * list.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.lanmetra.util.ApplicationInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AudioTrackDownloadManager extends DownloadManager<AudioTrack>
{
    /**
     * Format of the older per-file keys: first the app key, then the downloaded file's name.
     */
    private static final String TRACK_KEY_FORMAT = "%s_DOWNLOADED_AUDIO_TRACK_%s";

    private static AudioTrackDownloadManager instance = null;
    /**
     * Maps getAudioSource() to the finished track; a track with the same source replaces the
     * earlier entry. restoreState swaps in a whole new map when saved data exists.
     */
    private HashMap<String, AudioTrack> completedDownloads;
    private static final String TAG = "AudioTrackDownloadManager";
    private long lastModified = 0;

    private AudioTrackDownloadManager()
    {
        super();

        File downloadDirectory = getDownloadDirectory(AudioTrack.class);
        downloadDirectory.lastModified();
        this.completedDownloads = new HashMap<String, AudioTrack>();
        this.restoreState();
    }

    public static AudioTrackDownloadManager getInstance()
    {
        // Locking on the class keeps two threads from both constructing an instance, so
        // restoreState and the older-key migration run only once per process.
        synchronized (AudioTrackDownloadManager.class)
        {
            if (AudioTrackDownloadManager.instance == null)
            {
                AudioTrackDownloadManager.instance = new AudioTrackDownloadManager();
            }
        }

        return AudioTrackDownloadManager.instance;
    }

    /**
     * Determines if there are audio track downloads that have finished
     * downloading.
     * 
     * @return TRUE if there are audio track downloads that have finished
     *         downloading
     */
    public boolean hasCompletedAudioTrackDownloads()
    {
        return this.completedDownloads.size() > 0;
    }

    /**
     * Returns the audio tracks that have finished downloading.
     * 
     * @return List[AudioTrack] - audio track downloads that have finished
     *         downloading
     */
    public List<AudioTrack> getCompletedAudioTrackDownloads()
    {
        // A fresh list is returned, so callers cannot change the map, though the track objects
        // inside are shared.
        return new ArrayList<AudioTrack>(this.completedDownloads.values());
    }

    public boolean hasDownloadedAudioTrack(AudioTrack audioTrack)
    {
        AudioTrack downloadedAudioTrack = this.getDownloadedAudioTrack(audioTrack);
        return downloadedAudioTrack != null;
    }

    /**
     * Returns an audio track that has finished downloading.
     * 
     * @param audioTrack
     *            - the audio track to look up by its audio source
     * @return AudioTrack - the downloaded audio track with the same audio
     *         source, or null if there is none
     */
    public AudioTrack getDownloadedAudioTrack(AudioTrack audioTrack)
    {
        String trackKey = this.getTrackKey(audioTrack);
        // The lookup uses the source string only; a track without an audio URL looks up the null
        // key.
        return completedDownloads.get(trackKey);
    }

    /**
     * Determines if there are audio track downloads that are in progress of
     * being downloaded.
     * 
     * @return TRUE if there are audio track downloads that are still downloading
     */
    public boolean hasInProgressAudioTrackDownloads()
    {
        // Asks DownloadManager for the in-progress list on every call.
        return this.getInProgressAudioTrackDownloads().size() > 0;
    }

    /**
     * Returns the audio tracks that are in progress of being downloaded.
     * 
     * @return List[AudioTrack] - audio track downloads that are in progress of
     *         being downloaded
     */
    public List<AudioTrack> getInProgressAudioTrackDownloads()
    {
        return super.getInProgressDownloads(AudioTrack.class);
    }

    /**
     * Downloads the given audio track.
     * 
     * @param audioTrack
     *            - the audio track that should be downloaded
     * @param listener
     *            - listener signaled for progress change, completion, and error
     *            for the given audio track download
     * 
     * @return TRUE if the audio track download has been started successfully
     */
    public boolean downloadAudioTrack(AudioTrack audioTrack, Download.DownloadListener<AudioTrack> listener)
    {
        boolean result = false;

        // A null track or listener returns false without starting anything; otherwise the track's
        // source string identifies the download, and download decides the result.
        if (audioTrack != null && listener != null)
        {
            String source = audioTrack.getAudioSource();
            result = this.download(source, audioTrack, listener);
        }

        return result;
    }

    /**
     * Returns the local file path for the audio track given if it has been
     * downloaded.
     * 
     * @param audioTrack
     *            - instance of the audio track to get a downloaded file path
     *            for
     * 
     * @return the local file path for the audio track given if it has been
     *         downloaded; otherwise null is returned
     */
    public String getLocalFilePath(AudioTrack audioTrack)
    {
        String result = null;
        AudioTrack downloadedAudioTrack = this.getDownloadedAudioTrack(audioTrack);

        if (downloadedAudioTrack != null)
        {
            // The path comes from the stored record, not the argument, and that record's
            // getDownloadedFilePath checks again that the file still exists.
            result = downloadedAudioTrack.getDownloadedFilePath();
        }

        return result;
    }

    public void delete(AudioTrack audioTrack)
    {
        // The path is read while the record still exists. Then the file is deleted, the record
        // removed and the smaller map saved, and last the caller's track forgets its path.
        this.delete(audioTrack.getDownloadedFilePath());
        this.deleteDownloadedAudioTrack(audioTrack);
        this.saveState();
        audioTrack.setDownloadedFilePath(null);
    }

    @Override
    public void onProgressChanged(AudioTrack playable, long progress, long max)
    {
    }

    @Override
    public void onRemainingChanged(AudioTrack playable, double remainingMegs, double totalMegs,
            String remainingTimeDisplay)
    {
    }

    @Override
    public void onError(AudioTrack playable, Exception ex)
    {
        // Errors and cancels only release the source; nothing is recorded, so the track does not
        // count as downloaded.
        String source = playable.getAudioSource();
        this.downloadComplete(source);
    }

    @Override
    public void onCancelComplete(AudioTrack playable)
    {
        String source = playable.getAudioSource();
        this.downloadComplete(source);
    }

    @Override
    public void onDownloadComplete(AudioTrack playable, String localFilePath)
    {
        // The path is set before saving so that the serialized record carries it; the stored
        // record is this same object.
        playable.setDownloadedFilePath(localFilePath);
        String source = playable.getAudioSource();
        this.saveDownloadedAudioTrack(playable);
        this.downloadComplete(source);
    }

    public void saveState()
    {
        Log.d(TAG, String.format("saveState: There are %d tracks being saved to current saved state.",
                this.completedDownloads.size()));
        // A null map key is not written separately; each record's key is rebuilt from its audioUrl
        // when read back.
        String serializedDownloads = AudioTrackStore.serializeAudioTrackHashMap(this.completedDownloads);
        SharedPreferences.Editor editor = this.getSharedPreferencesEditor();
        // The XML is Base64-encoded from the platform's default-charset bytes, and restoreState
        // decodes it with new String the same way.
        serializedDownloads = Base64.encodeToString(serializedDownloads.getBytes(), Base64.DEFAULT);
        editor.putString(TAG, serializedDownloads);
        // commit writes synchronously, so the saved list is on disk before this returns.
        editor.commit();
    }

    /**
     * Deletes the file at the given file path.
     * 
     * @param filePath
     *            - the file to be deleted from the system
     */
    private void delete(String filePath)
    {
        // A null or empty path, or a file that no longer exists, is ignored; the result of
        // File.delete is not checked.
        if (filePath != null && !filePath.equals(""))
        {
            File downloadedFile = new File(filePath);

            if (downloadedFile.exists())
            {
                downloadedFile.delete();
            }
        }
    }

    /**
     * Returns a list of file names for audio track downloads that are at least
     * partially downloaded.
     * 
     * @return List[String] - each string is a file name for audio tracks that
     *         are at least partially downloaded
     */
    private List<String> getDownloadedFiles()
    {
        File downloadDirectory = this.getDownloadDirectory(AudioTrack.class);
        String[] files = downloadDirectory.list();

        // File.list returns null when the directory is missing or unreadable; an empty list is
        // returned instead.
        if (files == null)
        {
            return new ArrayList<String>();
        }

        return Arrays.asList(downloadDirectory.list());
    }

    /**
     * Returns a key for the given audio track.
     * 
     * @param audioTrack
     *            - the audio track to get a key for
     * @return String - the audio track key
     */
    private String getTrackKey(AudioTrack audioTrack)
    {
        // The key is the audio URL's string form, or null if none is set; AudioTrackStore keys its
        // maps the same way.
        return audioTrack.getAudioSource();
    }

    private SharedPreferences.Editor getSharedPreferencesEditor()
    {
        SharedPreferences prefs = TheChurchApp.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        return editor;
    }

    /**
     * Deletes a downloaded audio track out of the list of downloaded tracks for
     * the application.
     * 
     * @param audioTrack
     *            - the downloaded tracks should be deleted out of the list of
     *            downloaded tracks for the application
     */
    private void deleteDownloadedAudioTrack(AudioTrack audioTrack)
    {
        if (audioTrack != null)
        {
            String trackKey = this.getTrackKey(audioTrack);
            this.completedDownloads.remove(trackKey);
        }
    }

    /**
     * Saves the fact that the given audio track has been downloaded.
     * 
     * @param audioTrack
     *            - the audio track that has been downloaded
     */
    private void saveDownloadedAudioTrack(AudioTrack audioTrack)
    {
        if (audioTrack != null)
        {
            String trackKey = this.getTrackKey(audioTrack);
            this.completedDownloads.put(trackKey, audioTrack);
            this.saveState();
        }
    }

    private void restoreState()
    {
        SharedPreferences sharedPreferences = TheChurchApp.getSharedPreferences();
        String serializedDownloadedAudioTracks = sharedPreferences.getString(TAG, null);

        if (serializedDownloadedAudioTracks != null)
        {
            // If the saved XML yields no tracks, completedDownloads becomes an empty map.
            serializedDownloadedAudioTracks = new String(Base64.decode(serializedDownloadedAudioTracks, Base64.DEFAULT));
            this.completedDownloads = AudioTrackStore.deserializeAudioTrackHashMap(serializedDownloadedAudioTracks);
        }

        Log.d(TAG, String.format("There were %d tracks restored from saved state.", this.completedDownloads.size()));

        // Tracks saved under the deprecated per-file preference keys are
        // merged into the serialized list and saved again.
        HashMap<String, AudioTrack> tracksDownloadedViaDeprecatedMethod = this.deserializeDownloadsDeprecated();

        if (tracksDownloadedViaDeprecatedMethod != null && tracksDownloadedViaDeprecatedMethod.size() > 0)
        {
            Log.d(TAG, String.format("There were %d tracks restored from deprecated saved state.", tracksDownloadedViaDeprecatedMethod.size()));
            // putAll lets a track from an older key overwrite a restored record with the same
            // source; the map is saved again only when at least one such track was found.
            this.completedDownloads.putAll(tracksDownloadedViaDeprecatedMethod);
            this.saveState();
        }
    }

    /**
     * Deserializes the list of actively and previously downloaded audio tracks.
     * 
     * @return Returns downloaded audio tracks that were downloaded using the
     *         deprecated method of saving the information in the shared
     *         preferences
     */
    private HashMap<String, AudioTrack> deserializeDownloadsDeprecated()
    {
        SharedPreferences prefs = TheChurchApp.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        HashMap<String, AudioTrack> list = new HashMap<String, AudioTrack>();
        // Only files present in the download directory are checked, so older keys for files no
        // longer on disk are never visited.
        List<String> files = this.getDownloadedFiles();

        for (int i = 0; i < files.size(); i++)
        {
            String fileName = files.get(i);
            String trackKey = String.format(AudioTrackDownloadManager.TRACK_KEY_FORMAT,
                    ApplicationInstance.getCurrentInstance().getAppKey(), fileName);

            // For example, app key "X" and file "a.mp3" give the key
            // "X_DOWNLOADED_AUDIO_TRACK_a.mp3".
            String serializedTrack = prefs.getString(trackKey, null);

            if (serializedTrack != null)
            {
                serializedTrack = new String(Base64.decode(serializedTrack, Base64.DEFAULT));

                AudioTrack audioTrack = AudioTrack.deserialize(serializedTrack);

                if (audioTrack != null)
                {
                    String trackListKey = this.getTrackKey(audioTrack);
                    list.put(trackListKey, audioTrack);
                }
            }

            // The old per-file key is removed from SharedPreferences; the
            // track is carried on in the returned list.
            editor.remove(trackKey);
            // The key is removed whether or not it held a usable track, and each removal is
            // committed on its own.
            editor.commit();
        }

        return list;
    }
}
