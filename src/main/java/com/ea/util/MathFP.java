package com.ea.util;

/**
 * Fixed-point numbers in 16.16 form: the high 16 bits are the integer part, the low 16 bits the
 * fraction, so ONE is 65536 and 0.5 is 32768.
 */
public class MathFP {
	public static final int ONE = 1 << 16;

	public static int toFP(int value) {
		return value << 16;
	}

	/**
	 * Reads a decimal such as "1.1" or "-2.414".
	 */
	public static int toFP(String value) {
		value = value.trim();
		boolean negative = value.startsWith("-");
		if (negative) {
			value = value.substring(1);
		}
		int dot = value.indexOf('.');
		String intPart = dot == -1 ? value : value.substring(0, dot);
		int result = intPart.length() == 0 ? 0 : toFP(Integer.parseInt(intPart));
		if (dot != -1) {
			// At most 9 fraction digits keep the scale within a long.
			String frac = value.substring(dot + 1);
			if (frac.length() > 9) {
				frac = frac.substring(0, 9);
			}
			long scale = 1;
			for (int i = frac.length(); --i >= 0;) {
				scale *= 10;
			}
			if (frac.length() > 0) {
				result += (int) ((Long.parseLong(frac) << 16) / scale);
			}
		}
		return negative ? -result : result;
	}

	/**
	 * Drops the fraction, rounding down: 1.9 gives 1.
	 */
	public static int toInt(int fp) {
		return fp >> 16;
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	/**
	 * a / b in fixed point. Two plain ints give their ratio too: div(3, 4) is 0.75.
	 */
	public static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	public static int ceil(int fp) {
		return (fp + ONE - 1) & ~(ONE - 1);
	}

	/**
	 * Decimal form with up to 4 fraction digits, cut, not rounded: 0.75 gives "0.75", ONE "1.0".
	 */
	public static String toString(int fp) {
		StringBuffer sb = new StringBuffer();
		long abs = fp;
		if (abs < 0) {
			sb.append('-');
			abs = -abs;
		}
		sb.append(abs >> 16).append('.');
		String frac = String.valueOf(((abs & (ONE - 1)) * 10000 >> 16) + 10000).substring(1);
		int end = frac.length();
		while (end > 1 && frac.charAt(end - 1) == '0') {
			end--;
		}
		return sb.append(frac.substring(0, end)).toString();
	}
}
