/*
 * Checks two StringUtil helpers against fixed inputs.
 */
package com.ea.util.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void formatFillsPlaceholdersAndMarksBadIndex() {
		// {2} has no argument, so format writes "?" in its place.
		assertEquals("lv 3 of 9?", StringUtil.format("lv {0} of {1}{2}", new Object[] { "3", "9" }));
	}

	@Test
	public void splitKeepsEmptyLeadingPart() {
		// The leading '/' yields an empty first element.
		assertArrayEquals(new String[] { "", "resor", "x" }, StringUtil.split("/resor/x", '/'));
	}
}
