/*
 * Part of the backend stand-in (stubs/server, see BackendStandIn): one request's named values, read from
 * the GET query string, a form POST body or a multipart POST (text fields and uploaded files). A password
 * (a value named ...Pwd) is taken from a POST body only, never from the URL, as the app sends it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServiceRequest {
	
	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	
	/** A named value, or null when the request has none. */
	public String get(String name) {
		return params.get(name);
	}
	
	/** The content of an uploaded file field, or null. */
	public byte[] file(String name) {
		return files.get(name);
	}
	
	static ServiceRequest read(HttpExchange exchange) throws IOException {
		ServiceRequest request = new ServiceRequest();
		request.readForm(exchange.getRequestURI().getRawQuery(), false);
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int boundaryAt = contentType.indexOf("boundary=");
		if (contentType.startsWith("multipart/") && boundaryAt >= 0) {
			request.readMultipart(body, contentType.substring(boundaryAt + 9).replace("\"", "").split(";")[0].trim());
		} else if (body.length > 0) {
			request.readForm(new String(body, StandardCharsets.ISO_8859_1), true);
		}
		return request;
	}
	
	private void readForm(String form, boolean withPasswords) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				if (withPasswords || !name.endsWith("Pwd")) {
					params.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
	}
	
	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
	
	private void readMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		if (at < 0) {
			return;
		}
		at += delimiter.length - 2;
		while (at + 2 <= body.length && !(body[at] == '-' && body[at + 1] == '-')) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
			if (end < 0) {
				return;
			}
			String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
			String name = headerValue(headers, "name");
			if (name != null) {
				if (headerValue(headers, "filename") != null) {
					files.put(name, content);
				} else {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			at = end + delimiter.length;
		}
	}
	
	/** The value of a quoted parameter such as name="x" in the part's headers. */
	private static String headerValue(String headers, String key) {
		int at = headers.indexOf("; " + key + "=\"");
		if (at < 0) {
			return null;
		}
		at += key.length() + 4;
		return headers.substring(at, headers.indexOf('"', at));
	}
	
	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}
}
