/*
 * Sends tagged messages, with an optional throwable, to android.util.Log at a fixed priority per
 * method after one global level filter.
 */
package com.ralvevex.android.util;

import android.util.Log;

/**
 * The framework's log. Messages below the level set with setSSLogLevel (android.util.Log
 * priorities) are dropped; a null message or tag is logged as "null" instead of throwing.
 */
public class SSLog {

	/**
	 * Static and not synchronized. At VERBOSE, the lowest priority, every message passes until
	 * setSSLogLevel raises the level.
	 */
	private static int logLevel = Log.VERBOSE;

	public static void setSSLogLevel(int level) {
		logLevel = level;
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable t) {
		log(Log.DEBUG, tag, msg, t);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(Log.ERROR, tag, msg, t);
	}

	private static void log(int priority, String tag, String msg, Throwable t) {
		// E.g. with the level at Log.INFO, d calls are dropped while i and e are printed.
		if (priority < logLevel) {
			return;
		}
		String text = String.valueOf(msg);
		if (t != null) {
			text = text + '\n' + Log.getStackTraceString(t);
		}
		Log.println(priority, String.valueOf(tag), text);
	}
}
