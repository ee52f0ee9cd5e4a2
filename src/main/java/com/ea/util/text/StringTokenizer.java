/*
 * Splits a string into tokens separated by any character of a delimiter set, reading forward from
 * a cursor. hasMoreTokens stores the next token start in peekedPosition, and nextToken reuses it
 * unless nextToken(String) has just replaced the delimiters. When returnDelimiters is set,
 * skipDelimiters skips nothing and scanToken returns each delimiter as a one-character token.
 */
package com.ea.util.text;

import java.util.NoSuchElementException;

/**
 * StringTokenizer的实现(兼容性)
 * <p>
 *
 * StringTokenizer的实现
 */
public class StringTokenizer {

	private int position = 0;
	private String input;
	private String delimiters;
	private boolean returnDelimiters;
	private boolean delimsChanged = false;
	/**
	 * Highest char in delimiters; any input char above it cannot be a delimiter, so the indexOf
	 * search is skipped.
	 */
	private char maxDelimChar;
	private int length;
	/**
	 * Start of the next token found by hasMoreTokens, or -1 when none is cached.
	 */
	private int peekedPosition = -1;

	// Constants
	public static final String DEFAULT_DELIM = " \t\n\r\f";

	public StringTokenizer(String input) {
		this(input, DEFAULT_DELIM, false);
	}

	public StringTokenizer(String str, String delim) {
		this(str, delim, false);
	}

	public StringTokenizer(String input, String delimiters, boolean rDel) {
		this.input = input;
		this.length = input.length();
		this.delimiters = delimiters;
		this.returnDelimiters = rDel;
		computeMaxDelim();
	}

	public int countTokens() {
		int count = 0;
		// Counts on a copy of the cursor, so the tokenizer's position is left unchanged.
		int tmpPos = this.position;
		while (tmpPos < length) {
			tmpPos = skipDelimiters(tmpPos);
			if (tmpPos >= length)
				break;
			tmpPos = scanToken(tmpPos);
			count++;
		}
		return count;
	} // countTokens()

	public boolean hasMoreElements() {
		return hasMoreTokens();
	} // hasMoreElements()

	public boolean hasMoreTokens() {
		peekedPosition = skipDelimiters(this.position);
		if (peekedPosition < length) {
			return true;
		}
		return false;
	} // hasMoreTokens()

	public Object nextElement() {
		return nextToken();
	} // nextElement()

	public String nextToken() {

		// Start at the cursor
		if (this.peekedPosition >= 0 && !this.delimsChanged) {
			this.position = this.peekedPosition;
		} else {
			this.position = skipDelimiters(this.position);
		}
		this.delimsChanged = false;
		this.peekedPosition = -1;

		if (this.position >= this.length)
			throw new NoSuchElementException();

		int start = this.position;
		this.position = scanToken(this.position);
		return input.substring(start, this.position);
	}

	public String nextToken(String delimiters) {
		this.delimiters = delimiters;
		this.delimsChanged = true;
		computeMaxDelim();
		return nextToken();
	}

	/**
	 * Returns the end position of the token starting at start; a delimiter
	 * character counts as a token of its own if returnDelimiters is true.
	 * Does a linear search for the end of the token.
	 */
	private int scanToken(int start) {
		char nextDelim;
		int tmpPos = start;

		while (tmpPos < length) {
			if (((nextDelim = input.charAt(tmpPos)) > maxDelimChar)
				|| (delimiters.indexOf(nextDelim) < 0)) {
				tmpPos++;
			} else
				break;
		}

		// start is below length here because callers check it first. Example: with
		// returnDelimiters and delimiters ",", input "a,,b" yields "a", ",", ",", "b"; without it,
		// only "a" and "b".
		if (returnDelimiters && start == tmpPos
			&& ((nextDelim = input.charAt(tmpPos)) <= maxDelimChar)
			&& (delimiters.indexOf(nextDelim) >= 0)) {
			tmpPos++;
		}
		return tmpPos;
	}

	private void computeMaxDelim() {
		if (this.delimiters == null) {
			// A null delimiter set is accepted here but makes skipDelimiters throw
			// NullPointerException.
			this.maxDelimChar = 0;
			return;
		}
		char m = 0;
		for (int i = 0; i < delimiters.length(); i++) {
			char c = delimiters.charAt(i);
			if (m < c)
				m = c;
		}
		this.maxDelimChar = m;
	}

	private int skipDelimiters(int startPos) {

		if (this.delimiters == null)
			throw new NullPointerException();

		int tmpPos = startPos;
		char nextDelim;

		while (!this.returnDelimiters && tmpPos < length) {
			if (((nextDelim = input.charAt(tmpPos)) > maxDelimChar)
				|| (delimiters.indexOf(nextDelim) < 0)) {
				break;
			}
			tmpPos += 1;
		}

		return tmpPos;
	} // skipDelimiters()

} // class StringTokenizer
