/*
 * Reads the whole stream into memory, turns the bytes into text with the given encoding, and then
 * scans it once from left to right. Text between tags goes to characters, end tags go to
 * endElement, and start tags go to parseTag, which splits off the name and the attributes.
 * Entities are decoded by decode in both text and attribute values. The handler gets startDocument
 * first and endDocument last, with the other calls in document order in between.
 */
package com.ea.util.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A small parser for marked-up text such as TextArea's: start and end tags, empty tags
 * (&lt;br/&gt; gives a start and an end), attribute values in double, single or no quotes, and the
 * text between tags with &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; decoded. No DTD,
 * comments or CDATA.
 */
public class LightXmlParser {

	public static void parse(InputStream in, String encoding, LightXmlParserHandler handler) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1) {
			bytes.write(buf, 0, n);
		}
		// The whole input is decoded in one piece, so a multi-byte character cannot be split at a
		// buffer edge.
		String doc = new String(bytes.toByteArray(), encoding);

		handler.startDocument();
		int length = doc.length();
		int pos = 0;
		while (pos < length) {
			int lt = doc.indexOf('<', pos);
			if (lt == -1) {
				lt = length;
			}
			if (lt > pos) {
				handler.characters(decode(doc.substring(pos, lt)), false);
			}
			if (lt == length) {
				break;
			}
			// The tag ends at the first '>' outside quotes.
			int gt = lt + 1;
			char quote = 0;
			// Quote tracking keeps a '>' inside a value from ending the tag: in <a t="x>y">, the
			// tag ends at the last '>'.
			while (gt < length && (quote != 0 || doc.charAt(gt) != '>')) {
				char c = doc.charAt(gt);
				if (quote == 0 && (c == '"' || c == '\'')) {
					quote = c;
				} else if (c == quote) {
					quote = 0;
				}
				gt++;
			}
			// An unclosed tag stops parsing after startDocument has already been sent, so
			// endDocument never arrives.
			if (gt == length) {
				throw new IOException("unclosed tag at " + lt);
			}
			pos = gt + 1;
			if (doc.charAt(lt + 1) == '/') {
				handler.endElement(doc.substring(lt + 2, gt).trim());
			} else {
				// For <br/>, the character before '>' is '/', so "br" is passed and parseTag sends
				// a start followed by an end.
				boolean empty = doc.charAt(gt - 1) == '/';
				parseTag(doc.substring(lt + 1, empty ? gt - 1 : gt), handler, empty);
			}
		}
		handler.endDocument();
	}

	private static void parseTag(String tag, LightXmlParserHandler handler, boolean empty) {
		int length = tag.length();
		int i = skipName(tag, 0);
		String name = tag.substring(0, i);
		Hashtable attributes = new Hashtable();
		while (true) {
			i = skipSpace(tag, i);
			if (i >= length) {
				break;
			}
			int end = skipName(tag, i);
			// A '=' or '/' where a name should be becomes a key of one character, so the loop
			// always moves forward.
			if (end == i) {
				end++; // a stray character: step over it
			}
			String key = tag.substring(i, end);
			i = skipSpace(tag, end);
			String value = "";
			if (i < length && tag.charAt(i) == '=') {
				i = skipSpace(tag, i + 1);
				if (i < length && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
					end = tag.indexOf(tag.charAt(i), i + 1);
					value = tag.substring(i + 1, end);
					i = end + 1;
				} else {
					end = i;
					while (end < length && tag.charAt(end) > ' ') {
						end++;
					}
					value = tag.substring(i, end);
					i = end;
				}
			}
			// A key given without '=' gets ""; a repeated key keeps its last value.
			attributes.put(key, decode(value));
		}
		handler.startElement(name, attributes);
		if (empty) {
			handler.endElement(name);
		}
	}

	private static int skipName(String s, int i) {
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c <= ' ' || c == '=' || c == '/') {
				break;
			}
			i++;
		}
		return i;
	}

	private static int skipSpace(String s, int i) {
		while (i < s.length() && s.charAt(i) <= ' ') {
			i++;
		}
		return i;
	}

	/**
	 * Pairs of an entity followed by its text; decode steps through them by 2.
	 */
	private static final String[] ENTITIES = { "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&" };

	private static String decode(String text) {
		if (text.indexOf('&') == -1) {
			return text;
		}
		StringBuffer sb = new StringBuffer(text.length());
		int i = 0;
		while (i < text.length()) {
			int j = 0;
			while (j < ENTITIES.length && !text.startsWith(ENTITIES[j], i)) {
				j += 2;
			}
			if (j < ENTITIES.length) {
				sb.append(ENTITIES[j + 1]);
				// Skipping past the matched entity means "&amp;lt;" gives "&lt;", not "<".
				i += ENTITIES[j].length();
			} else {
				sb.append(text.charAt(i++));
			}
		}
		return sb.toString();
	}
}
