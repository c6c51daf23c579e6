package com.ralvovan.androidclient.utils;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
		// Private Constructor - all methods are static
	}

	/**
	 * True for a null or zero-length string.
	 */
	public static boolean isEmpty(final String string) {
		return string == null || string.length() == 0;
	}
}
