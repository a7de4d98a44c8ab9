/*
 * Keeps named key-to-value string tables in one static map, plus a list helper. loadStringsFile
 * reads the whole stream into text, then walks it with a one-element position array that
 * readQuoted, skipTo and skipBlank advance in turn: quoted key, '=', quoted value, ';'. A table
 * replaces the old one only once parsing has succeeded, under a lock on the shared map. Lookups
 * take the same lock and fall back to the key.
 */
package com.ralvevex.android.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the services: lists, and the strings tables. A strings table is read from a
 * UTF-8 file of lines <code>"key" = "value";</code> (with \" \\ \n escapes and comments).
 */
public class ServiceSupportUtil {

	/**
	 * Guarded by synchronizing on itself. Each table is built completely before it is put, and
	 * after that it is only read.
	 */
	private static final Map<String, Map<String, String>> stringsTables = new HashMap<String, Map<String, String>>();

	public static <T> List<T> newList(T... items) {
		// Copies into an ArrayList so the result can grow, unlike the fixed-size view that
		// Arrays.asList returns.
		return new ArrayList<T>(Arrays.asList(items));
	}

	/**
	 * Loads (or replaces) the strings table tableName from the stream, then closes it.
	 */
	public static void loadStringsFile(String tableName, InputStream in) throws IOException {
		Map<String, String> table = new HashMap<String, String>();
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			for (int n; (n = reader.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
			String text = sb.toString();
			// A one-element array lets each helper move the shared read position, since an int is
			// passed by value.
			int[] pos = { 0 };
			while (true) {
				String key = readQuoted(text, pos);
				// Null comes back only when blanks and comments run to the end of the text, so a
				// trailing comment ends the table cleanly.
				if (key == null) {
					break;
				}
				skipTo(text, pos, '=');
				String value = readQuoted(text, pos);
				skipTo(text, pos, ';');
				// A repeated key keeps its last value.
				table.put(key, value);
			}
		} finally {
			reader.close();
		}
		synchronized (stringsTables) {
			stringsTables.put(tableName, table);
		}
	}

	/**
	 * The value of key in the table; the key itself when the table has no such key.
	 */
	public static String getStringsValueByKey(String key, String tableName) {
		Map<String, String> table;
		synchronized (stringsTables) {
			table = stringsTables.get(tableName);
		}
		String value = table == null ? null : table.get(key);
		// A missing table, a missing key and a lookup before any load all return the key itself,
		// e.g. "title" for an unknown "title".
		return value == null ? key : value;
	}

	private static void skipTo(String text, int[] pos, char ch) throws IOException {
		skipBlank(text, pos);
		if (pos[0] >= text.length() || text.charAt(pos[0]) != ch) {
			throw new IOException("strings file: '" + ch + "' expected at " + pos[0]);
		}
		pos[0]++;
	}

	private static void skipBlank(String text, int[] pos) {
		int i = pos[0];
		while (i < text.length()) {
			if (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '\uFEFF') {
				i++;
			} else if (text.startsWith("//", i)) {
				int end = text.indexOf('\n', i);
				// A line comment without a newline after it runs to the end of the text, as does
				// an unclosed block comment below.
				i = end < 0 ? text.length() : end + 1;
			} else if (text.startsWith("/*", i)) {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? text.length() : end + 2;
			} else {
				break;
			}
		}
		pos[0] = i;
	}

	/* A quoted string at pos (after blanks and comments); null at the end of the text. */
	private static String readQuoted(String text, int[] pos) throws IOException {
		skipBlank(text, pos);
		int i = pos[0];
		if (i >= text.length()) {
			return null;
		}
		if (text.charAt(i) != '"') {
			throw new IOException("strings file: '\"' expected at " + i);
		}
		StringBuilder sb = new StringBuilder();
		for (i++; i < text.length() && text.charAt(i) != '"'; i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				// Only n and t are translated; any other escaped character stands for itself, so
				// "a\"b" reads as a"b.
				c = text.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				}
			}
			sb.append(c);
		}
		if (i >= text.length()) {
			throw new IOException("strings file: unterminated string");
		}
		pos[0] = i + 1;
		return sb.toString();
	}
}
