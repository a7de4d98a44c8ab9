/*
 * Sends form-style HTTP requests and returns either the response body as UTF-8 text or a saved
 * file. Every public entry reaches send. send encodes the parameters and either appends them to
 * the URL or, for POST, writes them as the body. It then requires a 2xx status and buffers the
 * body or streams it to a file through FileService. A non-null savePath selects the file, and an
 * empty array then signals success, which download turns into true.
 */
package com.ralvevex.android.util.http;

import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.util.SSLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * HTTP requests over HttpURLConnection (so the JVM's proxy settings apply). Parameters are parallel
 * lists of names and values (a null value is sent empty), UTF-8 encoded. A failure is logged and
 * answered with null (or false), never thrown.
 */
public class HttpClientUtil {

	/**
	 * Used separately as the connect timeout and the read timeout, so a whole request can take
	 * longer than this.
	 */
	public static final int DEFAULT_TIMEOUT_MILLIS = 30000;

	public static String doGet(String url, List<String> names, List<String> values) {
		return doGet(url, names, values, DEFAULT_TIMEOUT_MILLIS);
	}

	public static String doGet(String url, List<String> names, List<String> values, int timeoutMillis) {
		return toText(send("GET", url, names, values, null, null, timeoutMillis));
	}

	/**
	 * A form post: multipart when files are given, else URL-encoded.
	 */
	public static String doPost(String url, List<String> names, List<String> values, List<MultiPartFile> files) {
		return doPost(url, names, values, files, DEFAULT_TIMEOUT_MILLIS);
	}

	public static String doPost(String url, List<String> names, List<String> values, List<MultiPartFile> files,
			int timeoutMillis) {
		return toText(send("POST", url, names, values, files, null, timeoutMillis));
	}

	/**
	 * Gets an already encoded URL and saves the body at savePath (parent folders are made).
	 */
	public static boolean doGetMethodDownloadWithEncodedUrl(String encodedUrl, String savePath) {
		// No parameters are given, so the URL is requested exactly as passed.
		return download("GET", encodedUrl, null, null, null, savePath, DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Sends the request and saves the body at savePath; true when it is saved.
	 */
	public static boolean download(String method, String url, List<String> names, List<String> values,
			List<MultiPartFile> files, String savePath, int timeoutMillis) {
		// Any non-null result, including the empty array, means the body was written to savePath.
		return send(method, url, names, values, files, savePath, timeoutMillis) != null;
	}

	private static String toText(byte[] body) {
		// A null body stands for failure and stays null rather than becoming an empty string.
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/* The body of a 2xx answer (empty when it was saved to savePath); null on any failure. */
	private static byte[] send(String method, String url, List<String> names, List<String> values,
			List<MultiPartFile> files, String savePath, int timeoutMillis) {
		HttpURLConnection conn = null;
		try {
			String query = encodeForm(names, values);
			boolean post = "POST".equals(method);
			if (!post && query.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? '?' : '&') + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setRequestMethod(method);
			if (post) {
				conn.setDoOutput(true);
				// Without files, the URL-encoded form is the body. Any files list, even an empty
				// one, switches to multipart.
				if (files == null) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(query.getBytes(StandardCharsets.UTF_8));
					out.close();
				} else {
					writeMultipart(conn, names, values, files);
				}
			}
			// getResponseCode sends the request if it has not been sent yet and blocks until the
			// status line arrives.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				SSLog.e("HttpClientUtil", method + " " + url + ": HTTP " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				if (savePath == null) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					FileService.copy(in, body);
					return body.toByteArray();
				}
				FileService.writeStream(in, savePath);
				// The empty array tells a saved body apart from failure without holding the data
				// in memory.
				return new byte[0];
			} finally {
				in.close();
			}
		} catch (Exception e) {
			SSLog.e("HttpClientUtil", method + " " + url, e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, after the response stream has been closed.
				conn.disconnect();
			}
		}
	}

	private static String encodeForm(List<String> names, List<String> values) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; names != null && i < names.size(); i++) {
			// Missing or null values become empty: names [a, b] with values ["1"] encode as
			// a=1&b=.
			String value = values == null || i >= values.size() || values.get(i) == null ? "" : values.get(i);
			// URLEncoder writes a space as '+', as the form encoding expects.
			sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(HttpURLConnection conn, List<String> names, List<String> values,
			List<MultiPartFile> files) throws IOException {
		// A random boundary makes it unlikely that the field or file content contains the
		// delimiter.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			for (int i = 0; names != null && i < names.size(); i++) {
				String value = values == null || i >= values.size() || values.get(i) == null ? "" : values.get(i);
				// Field values are written as raw UTF-8 text, not URL-encoded.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.get(i)
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			for (MultiPartFile file : files) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getName()
						+ "\"; filename=\"" + file.getFile().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				InputStream in = new FileInputStream(file.getFile());
				try {
					FileService.copy(in, out);
				} finally {
					in.close();
				}
				// Each part ends with CRLF before the next delimiter, and the final delimiter ends
				// with "--".
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
