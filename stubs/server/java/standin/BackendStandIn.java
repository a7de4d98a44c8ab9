/*
 * Backend stand-in (stubs/server): a small in-process HTTP server in place of the app's own server,
 * which cannot be had. The tests and the start example start it and point the JVM's proxy settings at it
 * (useAsProxy), so the app keeps its URLs and nothing leaves this machine. Whatever the host and path,
 * .../cloudDataService.do is answered by serviceType + serviceMethod: each serviceType is one
 * <ServiceType>Handler class, registered below, whose public method <serviceMethod>(ServiceRequest)
 * computes the reply (a String, or byte[] for a file) from the shared ServerState and the request.
 * Any other GET is a plain resource download (pictures by id). An unknown method or resource, or a
 * handler returning null, answers 404 with an empty body, which the client takes as failure.
 * The service is answered over https only (a plain-http call to it answers 404); resources over both.
 * useAsProxy also answers the app's https URLs (useAsHttpsProxy): the JVM's https proxy is pointed at a
 * CONNECT tunnel to an HTTPS server of this stand-in, whose key is made at that moment (by the JDK's
 * keytool) and which this JVM is set to trust.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class BackendStandIn {
	
	/** The hosts of the app's service URLs. */
	private static final String[] SERVICE_HOSTS = {"ws.service.example", "ws.cardservice.example", "ws.cardapp.example",
			"ws.service-host.example", "ws.app-service.example", "ws.cloud-data.example", "ws.cardsync.example",
			"ws.billservice.example", "ws.app.example", "ws.cloudservice.example", "api.cardservice.example"};
	
	private final ServerState state;
	private final Map<String, Object> handlers = new HashMap<String, Object>();
	private HttpServer server;
	private HttpsServer httpsServer;
	private ServerSocket tunnel;
	private SSLSocketFactory trustedBefore;
	/** The key for the service hosts, made once a JVM: keytool is a process of its own. */
	private static SSLContext serviceTls;
	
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
		register(new ActivityServiceHandler(state));
		register(new CityAreaServiceHandler(state));
		register(new ShakeServiceHandler(state));
		register(new LotteryServiceHandler(state));
		register(new ShopServiceHandler(state));
		register(new RankServiceHandler(state));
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
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return this;
	}
	
	public int port() {
		return server.getAddress().getPort();
	}
	
	/** Points the JVM's http and https proxies at this server, so the app's own URLs reach it. */
	public BackendStandIn useAsProxy() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return useAsHttpsProxy();
	}
	
	/**
	 * Also answers https requests to the service hosts: the JVM's https proxy is pointed at a CONNECT tunnel
	 * to an HTTPS server with a key for those hosts, made at the first such call, which this JVM is set to trust.
	 */
	private BackendStandIn useAsHttpsProxy() throws Exception {
		SSLContext tls = serviceTls;
		if (tls == null) {
			File keyFile = File.createTempFile("standin", ".p12");
			keyFile.delete();
			StringBuilder names = new StringBuilder();
			for (String host : SERVICE_HOSTS) {
				names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
			}
			char[] password = "standin".toCharArray();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", keyFile.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin",
					"-keyalg", "EC", "-dname", "CN=" + SERVICE_HOSTS[0], "-ext", names.toString(), "-validity", "2").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyFile)) {
				keys.load(in, password);
			}
			keyFile.delete();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			serviceTls = tls;
		}
		httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		httpsServer.createContext("/", this::handle);
		// each connection on a thread of its own, so one TLS handshake or slow client holds up no other
		httpsServer.setExecutor(Executors.newCachedThreadPool());
		httpsServer.start();
		trustedBefore = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException ex) {
				// the tunnel was closed by stop()
			}
		});
		accept.setDaemon(true);
		accept.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		return this;
	}
	
	/** Reads the client's CONNECT request to its blank line, answers 200 and relays both ways to the HTTPS server. */
	private void tunnel(Socket client) {
		try (Socket clientSocket = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			for (int last = 0, c = in.read(), lineLength = 0; c >= 0; last = c, c = in.read()) {
				if (c == '\n' && last == '\r' && lineLength == 0) {
					break;
				}
				lineLength = c == '\n' ? 0 : c == '\r' ? lineLength : lineLength + 1;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			Thread back = new Thread(() -> relay(server, client));
			back.start();
			relay(client, server);
			back.join();
		} catch (Exception ex) {
			// the connection ended
		}
	}
	
	private static void relay(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException ex) {
			// the other side closed
		}
	}
	
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) {
			server.stop(0);
		}
		if (httpsServer != null) {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			HttpsURLConnection.setDefaultSSLSocketFactory(trustedBefore);
			httpsServer.stop(0);
			try {
				tunnel.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try {
			Object reply;
			if (exchange.getRequestURI().getPath().endsWith("cloudDataService.do")) {
				reply = exchange instanceof HttpsExchange ? dispatch(ServiceRequest.read(exchange)) : null;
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
