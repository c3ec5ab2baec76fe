/*
 * Wraps the platform DOM and transform APIs: it parses an XML string into a Document, writes a
 * node back to text, and reads element text or attributes, with null meaning absent. getDocument
 * throws on malformed input, so every parser in the app calls it inside its own try block.
 */
package com.lanmetra.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DomXmlUtil
{
	public static Document getDocument(String xml) throws Exception
	{
		// A default factory is used, so elements are matched by their tag names as written,
		// without namespaces.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
	
	/**
	 * The node as XML text, without an XML declaration; null when it cannot be written.
	 */
	public static String getNodeXml(Node node)
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * The text of the first child element with this name, or null.
	 */
	public static String getChildText(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagName(name);
		// getElementsByTagName searches all descendants, so a deeper element with the same name
		// can match; the text includes all nested text and is trimmed.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
	
	/**
	 * An attribute's value, or null when the element lacks it.
	 */
	public static String getAttribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
