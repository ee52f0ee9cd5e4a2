package com.ea.util;

/**
 * Shared Boolean objects, so callers may compare them with ==.
 */
public class BooleanUtil {
	public static final Boolean TRUE_VALUE = Boolean.TRUE;
	public static final Boolean FALSE_VALUE = Boolean.FALSE;

	public static Boolean toBoolean(boolean value) {
		return value ? TRUE_VALUE : FALSE_VALUE;
	}

	public static String toString(boolean value) {
		return value ? "true" : "false";
	}
}
