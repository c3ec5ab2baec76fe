/*
 * Converts collections of AudioTrack to and from one XML document whose root is the track element
 * name plus "s", reusing AudioTrack.serialize and deserialize for each entry. Writing strips each
 * track's XML declaration and joins the bodies inside the wrapper. Reading parses the document
 * with DOM and finds every track element. Each one is turned back into standalone XML with a fresh
 * declaration and passed to AudioTrack.deserialize. Tracks that fail to parse are dropped, so one
 * bad entry does not fail the whole list.
 */
package com.lanmetra.thechurchapp;

import android.util.Log;

import com.lanmetra.util.DomXmlUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AudioTrackStore
{
    private static final String TAG = "AudioTrackStore";
    
    public static String serializeAudioTrackHashMap(HashMap<String, AudioTrack> audioTracks)
    {
        // The list follows HashMap iteration order, so the saved order is not stable.
        ArrayList<AudioTrack> audioTrackList = new ArrayList<AudioTrack>(audioTracks.values());
        return AudioTrackStore.serializeAudioTrackArrayList(audioTrackList);
    }
    
    public static String serializeAudioTrackArrayList(ArrayList<AudioTrack> audioTracks)
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("<").append(AudioTrack.SERIALIZED_ROOT_ELEMENT).append("s>");
        
        for (int i = 0; i < audioTracks.size(); i++)
        {
            AudioTrack audioTrack = audioTracks.get(i);
            String serialized = AudioTrack.serialize(audioTrack);
            // The declaration may only appear at the start of a document, so each track's own copy
            // is removed before it goes inside the wrapper.
            serialized = serialized.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
            buffer.append(serialized);
        }
        
        buffer.append("</").append(AudioTrack.SERIALIZED_ROOT_ELEMENT).append("s>");
        return buffer.toString();
    }
    
    public static HashMap<String, AudioTrack> deserializeAudioTrackHashMap(String xml)
    {
        HashMap<String, AudioTrack> audioTracks = new HashMap<String, AudioTrack>();
        ArrayList<AudioTrack> audioTrackList = AudioTrackStore.deserializeAudioTrackArrayList(xml);
        
        for (int i = 0; i < audioTrackList.size(); i++)
        {
            AudioTrack audioTrack = audioTrackList.get(i);
            
            if (audioTrack != null)
            {
                String audioTrackKey = audioTrack.getAudioSource();
                // Keys match AudioTrackDownloadManager.getTrackKey; if two tracks share a source,
                // the later one wins.
                audioTracks.put(audioTrackKey, audioTrack);
            }
        }
        
        Log.d(TAG, String.format("Returning %d deserialized tracks in hash map", audioTracks.size()));
        return audioTracks;
    }
    
    public static ArrayList<AudioTrack> deserializeAudioTrackArrayList(String xml)
    {
        ArrayList<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
        Document document = AudioTrackStore.getDocumentFromXml(xml);
        
        // getDocumentFromXml returns null on any parse error, so bad input gives an empty list,
        // not an exception.
        if (document == null)
        {
            Log.d(TAG, "There are no audio tracks to deserialize");
        }
        else
        {
            // getElementsByTagName searches all descendants, and no track element contains
            // another, so each match is exactly one track.
            NodeList nodeList = document.getElementsByTagName(AudioTrack.SERIALIZED_ROOT_ELEMENT);
            
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);
                AudioTrack audioTrack = AudioTrackStore.deserializeAudioTrack(node);
                
                if (audioTrack != null)
                {
                    audioTracks.add(audioTrack);
                }
            }
        }
        
        return audioTracks;
    }    
    
    private static AudioTrack deserializeAudioTrack(Node node)
    {
        String xml = DomXmlUtil.getNodeXml(node);
        AudioTrack audioTrack = null;
        
        if (xml != null && xml.length() > 0)
        {
            // Adding the declaration back gives AudioTrack.deserialize the same shape that
            // serialize produces.
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
            audioTrack = AudioTrack.deserialize(xml);
        }
        
        return audioTrack;
    }
    
    private static Document getDocumentFromXml(String xml)
    {
        Document document = null;
        
        try
        {
            document = DomXmlUtil.getDocument(xml);
        }
        catch (Exception ex)
        {
            // The error is only logged; the caller sees null and treats it as having no tracks.
            Log.e(TAG, ex.toString());
        }
        
        return document;
    }
}
