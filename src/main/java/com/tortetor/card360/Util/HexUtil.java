/*
 * Formats a long as hexadecimal text.
 */
package com.tortetor.card360.Util;

/**
 * Hex helpers.
 */
public class HexUtil {
	/**
	 * long => lower-case hex digits without padding, safe for ids and file names.
	 */
	public static String toHexString(long value) {
		// Negative values give their 16-digit two's-complement form, e.g. -1 gives
		// ffffffffffffffff.
		return Long.toHexString(value);
	}
}
