/*
 * Holds one audio item's metadata, its remote audio URL and its downloaded file path, and converts
 * it to and from a small XML form for storage. serialize writes each field as a URL-encoded text
 * element under an audioTrack root, using empty strings for nulls. deserialize parses that same
 * layout with android.sax listeners, which URL-decode each element back into a fresh track. The
 * audio URL's string form serves as the track's identity: matches compares it, and the download
 * manager keys its records by it. getDownloadedFilePath asks AudioTrackDownloadManager, so the
 * stored path is rechecked, and may be replaced, each time it is read.
 */
package com.lanmetra.thechurchapp;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.util.ParseUtil;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AudioTrack
{
    /**
     * AudioTrackStore appends "s" to this name for its list wrapper and searches by it to find
     * each track element.
     */
    public static final String SERIALIZED_ROOT_ELEMENT = "audioTrack";
    private static final String TAG = "AudioTrack";

    public String title;
    public String artist;
    public List<String> alternativeRows;
    public URL albumArtUrl;
    private URL audioUrl;
    /**
     * duration is not written by serialize, so a deserialized track always has 0.0 here.
     */
    public double duration;
    private String downloadedFilePath;
    public int lastPlayedPosition = 0;
    public boolean downloadable = true;

    public static String serialize(AudioTrack audioTrack)
    {
        StringBuffer buffer = new StringBuffer();

        // Nulls become "" before encoding, so after a round trip, title, artist and
        // downloadedFilePath come back as "" rather than null.
        String myTitle = (audioTrack.title == null) ? "" : audioTrack.title;
        String myArtist = (audioTrack.artist == null) ? "" : audioTrack.artist;
        String myAlbumArtUrl = (audioTrack.albumArtUrl == null) ? "" : audioTrack.albumArtUrl.toString();
        String myAudioUrl = (audioTrack.audioUrl == null) ? "" : audioTrack.audioUrl.toString();
        String myDownloadedFilePath = (audioTrack.downloadedFilePath == null) ? "" : audioTrack.downloadedFilePath;
        String myLastPlayedPosition = Integer.toString(audioTrack.lastPlayedPosition);
        String myDownloadable = Boolean.toString(audioTrack.downloadable);

        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<").append(SERIALIZED_ROOT_ELEMENT).append(">");
        // URLEncoder escapes characters that would break the XML; for example "A & B" is written
        // as "A+%26+B" and decoded back by deserialize.
        buffer.append("<title>").append(URLEncoder.encode(myTitle)).append("</title>");
        buffer.append("<artist>").append(URLEncoder.encode(myArtist)).append("</artist>");
        buffer.append("<albumArtUrl>").append(URLEncoder.encode(myAlbumArtUrl)).append("</albumArtUrl>");
        buffer.append("<audioUrl>").append(URLEncoder.encode(myAudioUrl)).append("</audioUrl>");
        buffer.append("<downloadedFilePath>").append(URLEncoder.encode(myDownloadedFilePath)).append("</downloadedFilePath>");
        buffer.append("<lastPlayedPosition>").append(URLEncoder.encode(myLastPlayedPosition)).append("</lastPlayedPosition>");
        buffer.append("<downloadable>").append(URLEncoder.encode(myDownloadable)).append("</downloadable>");
        buffer.append("<alternativeRows>");

        // A null list writes an empty alternativeRows element, which deserialize turns into an
        // empty list rather than null.
        for (int i = 0; audioTrack.alternativeRows != null && i < audioTrack.alternativeRows.size(); i++)
        {
            String ar = audioTrack.alternativeRows.get(i);
            String myAr = (ar == null) ? "" : ar;
            buffer.append("<alternativeRow>").append(URLEncoder.encode(myAr)).append("</alternativeRow>");
        }

        buffer.append("</alternativeRows>");
        buffer.append("</").append(SERIALIZED_ROOT_ELEMENT).append(">");
        return buffer.toString();
    }

    public static AudioTrack deserialize(String xml)
    {
        final AudioTrack parsedTrack = new AudioTrack();
        final ArrayList<String> rows = new ArrayList<String>();

        RootElement root = new RootElement(SERIALIZED_ROOT_ELEMENT);
        // With requireChild, a document missing alternativeRows fails to parse, and deserialize
        // then returns null.
        Element alternativeRowsElem = root.requireChild("alternativeRows");

        // configure the various fields to handle end text events
        root.getChild("title").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                parsedTrack.title = URLDecoder.decode(body);
            }
        });

        root.getChild("artist").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                parsedTrack.artist = URLDecoder.decode(body);
            }
        });

        root.getChild("albumArtUrl").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    // Any exception from decoding or URL parsing is swallowed here, so a bad URL
                    // leaves the field null instead of failing the whole track.
                    parsedTrack.albumArtUrl = ParseUtil.optionalUrl(TAG, URLDecoder.decode(body));
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        });

        root.getChild("audioUrl").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                try
                {
                    parsedTrack.audioUrl = ParseUtil.optionalUrl(TAG, URLDecoder.decode(body));
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        });

        root.getChild("downloadedFilePath").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                parsedTrack.downloadedFilePath = URLDecoder.decode(body);
            }
        });

        root.getChild("lastPlayedPosition").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                // A non-numeric body throws out of the parse and is caught below, so the whole
                // track deserializes as null.
                parsedTrack.lastPlayedPosition = new Integer(URLDecoder.decode(body));
            }
        });

        root.getChild("downloadable").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                // Boolean.parseBoolean yields false for anything other than "true" (any case).
                parsedTrack.downloadable = Boolean.parseBoolean(URLDecoder.decode(body));
            }
        });

        alternativeRowsElem.getChild("alternativeRow").setEndTextElementListener(new EndTextElementListener()
        {
            public void end(String body)
            {
                rows.add(URLDecoder.decode(body));
            }
        });

        try
        {
            Xml.parse(xml, root.getContentHandler());
            // The collected rows are attached only after the parse succeeds.
            parsedTrack.alternativeRows = rows;
        }
        catch (Exception e)
        {
            Log.d(TAG, "Deserialize Error: " + e);
            // Every parse failure returns null, so callers must check the result.
            return null;
        }

        return parsedTrack;
    }

    public AudioTrack copy()
    {
        AudioTrack clone = new AudioTrack();
        clone.title = title;
        clone.artist = artist;
        // The copy is shallow: both tracks share the same alternativeRows list and URL objects.
        clone.alternativeRows = alternativeRows;
        clone.albumArtUrl = albumArtUrl;
        clone.audioUrl = audioUrl;
        clone.duration = duration;
        clone.downloadedFilePath = downloadedFilePath;
        clone.lastPlayedPosition = lastPlayedPosition;
        clone.downloadable = downloadable;
        return clone;
    }

    /**
     * Restores the same defaults that a new AudioTrack starts with.
     */
    public void reuse()
    {
        title = null;
        artist = null;
        alternativeRows = null;
        albumArtUrl = null;
        audioUrl = null;
        duration = 0.0;
        downloadedFilePath = null;
        lastPlayedPosition = 0;
        downloadable = true;
    }

    public boolean matches(AudioTrack audioTrack)
    {
        // Only this track's URL is checked for null; if the other track has no source,
        // equals(null) returns false.
        return this.audioUrl != null && this.getAudioSource().equals(audioTrack.getAudioSource());
    }

    public String printDuration()
    {
        return "finish";
    }

    public void setAudioUrl(URL audioUrl)
    {
        this.audioUrl = audioUrl;
    }

    public String getAudioSource()
    {
        return this.audioUrl != null ? this.audioUrl.toString() : null;
    }

    public void setDownloadedFilePath(String downloadedFilePath)
    {
        this.downloadedFilePath = downloadedFilePath;
    }

    public String getDownloadedFilePath()
    {
        // The stored path is used only while the manager reports the file still exists. Otherwise
        // the path is looked up again from the completed-download record with the same source and
        // cached here, possibly as null.
        if (this.downloadedFilePath != null && AudioTrackDownloadManager.getInstance().downloadAlreadyExists(this.downloadedFilePath))
        {
            return this.downloadedFilePath;
        }

        this.downloadedFilePath = AudioTrackDownloadManager.getInstance().getLocalFilePath(this);
        return this.downloadedFilePath;
    }

    public NavigationHandler getHandler()
    {
        // Built from the raw audioUrl with the "audio" type.
        return new NavigationHandler("audio", audioUrl);
    }
}
