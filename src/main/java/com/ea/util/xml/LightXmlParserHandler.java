package com.ea.util.xml;

import java.util.Hashtable;

/**
 * Receives the parts of a document from LightXmlParser.parse, in document order.
 */
public interface LightXmlParserHandler {
	public void startDocument();

	/**
	 * @param attributes attribute values (String) by name
	 */
	public void startElement(String name, Hashtable attributes);

	/**
	 * @param repeat true when the text continues a run already reported; the parser reports each
	 *            run between two tags whole, so it passes false
	 */
	public void characters(String text, boolean repeat);

	public void endElement(String name);

	public void endDocument();
}
