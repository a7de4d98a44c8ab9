/*
 * Backend stand-in (stubs/server): a small in-process HTTP server in place of the app's own server,
 * which cannot be had. The tests and the start example start it and point the JVM's proxy settings at it
 * (useAsProxy), so the app keeps its URLs and nothing leaves this machine. Whatever the host and path,
 * .../cloudDataService.do is answered by serviceType + serviceMethod: each serviceType is one
 * <ServiceType>Handler class, registered below, whose public method <serviceMethod>(ServiceRequest)
 * computes the reply (a String, or byte[] for a file) from the shared ServerState and the request.
 * Any other GET is a plain resource download (pictures by id). An unknown method or resource, or a
 * handler returning null, answers 404 with an empty body, which the client takes as failure.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BackendStandIn {
	
	private final ServerState state;
	private final Map<String, Object> handlers = new HashMap<String, Object>();
	private HttpServer server;
	
	/** Seeded from stubs/server/data (the tests run with the project root as working directory). */
	public BackendStandIn() throws IOException {
		this(new File("stubs/server/data"));
	}
	
	public BackendStandIn(File dataDir) throws IOException {
		state = new ServerState(dataDir);
		register(new LoginServiceHandler(state));
		register(new UserDeviceServiceHandler(state));
		register(new AdPictureServiceHandler(state));
		register(new BaseDataSyncServiceHandler(state));
		register(new CloudDataSyncServiceHandler(state));
		register(new UserBillServiceHandler(state));
		register(new BillParserTaskServiceHandler(state));
		register(new AppShortcutServiceHandler(state));
		register(new AppPointServiceHandler(state));
		register(new InformationServiceHandler(state));
		register(new UserFavoriteServiceHandler(state));
		register(new UserFeedbackServiceHandler(state));
		register(new UserPortraitUploadServiceHandler(state));
		register(new HandyAlbumServiceHandler(state));
		register(new ShopServiceHandler(state));
		register(new CityAreaServiceHandler(state));
	}
	
	/** The handler answers the serviceType named by its class name less "Handler". */
	private void register(Object handler) {
		String name = handler.getClass().getSimpleName();
		handlers.put(name.substring(0, name.length() - "Handler".length()), handler);
	}
	
	public ServerState state() {
		return state;
	}
	
	public BackendStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}
	
	public int port() {
		return server.getAddress().getPort();
	}
	
	/** Points the JVM's http proxy at this server, so the app's own URLs reach it. */
	public BackendStandIn useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}
	
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) {
			server.stop(0);
		}
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			Object reply;
			if (exchange.getRequestURI().getPath().endsWith("cloudDataService.do")) {
				reply = dispatch(ServiceRequest.read(exchange));
			} else {
				reply = state.resource(exchange.getRequestURI().getPath().substring(1));
			}
			if (reply == null) {
				status = 404;
				body = new byte[0];
			} else {
				body = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			status = 500;
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
	
	/** The reply of handler <serviceType>.<serviceMethod>(request), or null for an unknown one. */
	private Object dispatch(ServiceRequest request) throws Exception {
		String type = String.valueOf(request.get("serviceType"));
		Object handler = handlers.get(type.substring(type.lastIndexOf('.') + 1));
		if (handler == null) {
			return null;
		}
		Method method;
		try {
			method = handler.getClass().getMethod(String.valueOf(request.get("serviceMethod")), ServiceRequest.class);
		} catch (NoSuchMethodException ex) {
			return null;
		}
		synchronized (state) {
			return method.invoke(handler, request);
		}
	}
}
