/*
 * Replaces android.util.Xml.parse(String, ContentHandler) with the JDK's SAX parser, which reads
 * the string through a StringReader and reports every event straight to the given handler.
 */
package com.lanmetra.thechurchapp;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Plays the device's SAX parser, which Robolectric lacks (its native expat is not there), with the JDK's.
 */
@Implements(Xml.class)
public class ShadowXml
{
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is on, so the handler receives namespace URIs and local names with
		// each element.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
