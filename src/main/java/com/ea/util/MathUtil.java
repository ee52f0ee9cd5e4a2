/*
 * Integer helpers for rectangles stored as [x, y, width, height], plus bounded random numbers, a
 * power-of-two test and an integer square root. The rectangle combiners write their result into r0
 * and return that same array.
 */
package com.ea.util;

import java.util.Random;

public class MathUtil {
	private final static Random random = new Random();

	public final static boolean rectCollided(
		int x0, int y0, int w0, int h0,
		int x1, int y1, int w1, int h1
	) {
		// Edges are compared by last covered pixel, so rectangles that only touch do not collide:
		// x0=0, w0=10 covers 0..9, and x1=10 fails x1 <= 9.
		return (x1 + w1 - 1 >= x0 && x1 <= x0 + w0 - 1 && y1 + h1 - 1 >= y0 && y1 <= y0 + h0 - 1);
	}

	public final static boolean rectCollided(int[] r0, int[] r1) {
		return rectCollided(r0[0], r0[1], r0[2], r0[3], r1[0], r1[1], r1[2], r1[3]);
	}

	public final static boolean pointInRect(
		int x, int y,
		int x0, int y0, int w0, int h0
	) {
		return (x >= x0 && x < x0 + w0 && y >= y0 && y < y0 + h0);
	}

	public final static int nextInt(int maxInt) {
		// Masking clears the sign bit, so the result lies in 0..maxInt-1; a maxInt of zero throws
		// ArithmeticException.
		return (random.nextInt() & 0x7FFFFFFF) % maxInt;
	}
	
	// Add r1 to r0. If r0 is empty, set r0 to r1. r is [x, y, width, height]. Return r0.
	public static int[] minRectAdded(int[] r0, int[] r1 ) {
		// A zero width or height marks r0 as empty.
		if (r0[2] != 0 && r0[3] != 0 ) {
			final int MaxX = Math.max(r0[0] + r0[2], r1[0] + r1[2]);
			final int MaxY = Math.max(r0[1] + r0[3], r1[1] + r1[3]);
			r0[0] = Math.min(r0[0], r1[0]);
			r0[1] = Math.min(r0[1], r1[1]);
			r0[2] = MaxX - r0[0];
			r0[3] = MaxY - r0[1];
		} else {
			r0[0] = r1[0];
			r0[1] = r1[1];
			r0[2] = r1[2];
			r0[3] = r1[3];
		}
		return r0;
	}

	// Get intersection rect of r0 with r1. Return r0.
	public static int[] intersectionRect( int[] r0, int[] r1 ) {
		// Nothing is clamped, so disjoint rectangles give a zero or negative width or height.
		final int MinX = Math.min(r0[0] + r0[2], r1[0] + r1[2]);
		final int MinY = Math.min(r0[1] + r0[3], r1[1] + r1[3]);
		r0[0] = Math.max(r0[0], r1[0]);
		r0[1] = Math.max(r0[1], r1[1]);
		
		r0[2] = MinX - r0[0];
		r0[3] = MinY - r0[1];
		return r0;
	}
	
	public static boolean isPowerOf2( int number ) {
		if (number <= 0) {
			return false;
		} else {
			// n & -n keeps only the lowest set bit, e.g. 12 & -12 = 4, which differs from 12.
			int t = number & -number;
			if (t == number) {
				return true;
			} else {
				return false;
			}
		}
	}
	public static long sqrt( long num ) {
		long result = 0;
		
		// Finds the result bit by bit, giving the floor of the root; negative input never passes
		// the test and returns 0.
		for( long power = 1L << 62 ; power > 0 ; power >>= 2 ) {
			if( num >= result + power ) {
				num -= result + power;
				result = ( result >> 1 ) + power;
			} else {
				result >>= 1;
			}
		}

		return result;
	}
}
