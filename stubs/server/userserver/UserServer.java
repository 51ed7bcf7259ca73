// Stand-in for the operator's user server (not served): XML-RPC (org.apache.xmlrpc 3.1.3) over
// HTTPS on localhost with the self-signed certificate in stubs/server/localhost.p12, which the
// JVM that starts it is made to trust. Users, their data and the contact images come from
// stubs/server/users.properties (paths relative to the project directory). It also stands in for
// the IP lookup services the app asks over plain HTTP, through a proxy on this machine.
package userserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import se.netwise.mmx.util.Encrypt;

public class UserServer {

	private static final String DIR = "stubs/server/";
	private static final char[] STORE_PASSWORD = "userserver".toCharArray();
	private static final List<String> INT_FIELDS = Arrays.asList("saveCallEnabled", "enableSrtp",
		"limitBandwidthLevel1", "limitBandwidthLevel2", "limitBandwidthLevel3");

	private final Properties data = new Properties();
	private final Map<String, String> notificationTokens = new HashMap<String, String>();
	private final Map<String, String> useMediaProxy = new HashMap<String, String>();
	private HttpsServer http;
	private HttpServer lookup;

	public static UserServer start() throws Exception {
		return start(0);
	}

	/**
	 * @param port 0 for a free port
	 */
	public static UserServer start(int port) throws Exception {
		UserServer server = new UserServer();
		server.run(port);
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getDomain() {
		return "localhost:" + getPort();
	}

	public void stop() {
		http.stop(0);
		lookup.stop(0);
	}

	/**
	 * The push token the user last sent with setNotificationToken, null when none or deleted.
	 */
	public synchronized String getNotificationToken(String username) {
		return notificationTokens.get(username);
	}

	/**
	 * The media-proxy choice ("1"/"0") the user last sent with setUseMediaProxy, null when none.
	 */
	public synchronized String getUseMediaProxy(String username) {
		return useMediaProxy.get(username);
	}

	private void run(int port) throws Exception {
		try (FileReader reader = new FileReader(DIR + "users.properties")) {
			data.load(reader);
		}
		KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
		try (FileInputStream in = new FileInputStream(DIR + "localhost.p12")) {
			store.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, STORE_PASSWORD);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keys.getKeyManagers(), null, null);

		// This JVM trusts the certificate (the device's trust store is the host's part)
		KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
		trusted.load(null, null);
		trusted.setCertificateEntry("localhost", store.getCertificate("localhost"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trust.init(trusted);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(clientContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

		XmlRpcStreamServer rpc = new XmlRpcStreamServer() {};
		rpc.setHandlerMapping(name -> {
			switch (name) {
				case "userInterface.getLoginCredentials":
					return request -> getLoginCredentials(parameters(request));
				case "userInterface.setNotificationToken":
					return request -> setNotificationToken(parameters(request));
				case "userInterface.getMessages":
					return request -> getMessages(parameters(request));
				case "userInterface.setUseMediaProxy":
					return request -> setUseMediaProxy(parameters(request));
				default:
					throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
			}
		});

		http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		http.createContext("/user-xmlrpc-interface/userInterface", exchange -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
					public InputStream newInputStream() {
						return exchange.getRequestBody();
					}

					public OutputStream newOutputStream() {
						return out;
					}

					public void close() {
					}
				});
			} catch (XmlRpcException e) {
				throw new IOException(e);
			}
			respond(exchange, "text/xml; charset=utf-8", out.toByteArray());
		});
		http.createContext("/images/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/images/".length());
			String colour = data.getProperty("image." + name);
			if (colour == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 64; x++) {
				for (int y = 0; y < 64; y++) {
					image.setRGB(x, y, Integer.parseInt(colour, 16));
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			respond(exchange, "image/png", png.toByteArray());
		});
		http.start();

		// The IP lookup services the app asks over plain HTTP: this JVM's plain HTTP goes through a
		// proxy on this machine (the device's network is the host's part), which answers with the
		// address the request came from.
		lookup = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		lookup.createContext("/", exchange -> respond(exchange, "text/plain",
			exchange.getRemoteAddress().getAddress().getHostAddress().getBytes("UTF-8")));
		lookup.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + lookup.getAddress().getPort());
	}

	private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<?, ?> parameters(XmlRpcRequest request) throws XmlRpcException {
		if (request.getParameterCount() != 1 || !(request.getParameter(0) instanceof Map)) {
			throw new XmlRpcException("Expected one struct parameter");
		}
		return (Map<?, ?>) request.getParameter(0);
	}

	/**
	 * The user whose encrypted username and password the parameters hold.
	 */
	private String login(Map<?, ?> params) throws XmlRpcException {
		String username;
		String password;
		try {
			username = Encrypt.decrypt((String) params.get("username"));
			password = Encrypt.decrypt((String) params.get("password"));
		} catch (Exception e) {
			throw new XmlRpcException(1, "Wrong username or password");
		}
		if (!Arrays.asList(data.getProperty("users").split(",")).contains(username)
			|| !password.equals(data.getProperty(username + ".password"))) {
			throw new XmlRpcException(1, "Wrong username or password");
		}
		if ("true".equals(data.getProperty(username + ".expired"))) {
			throw new XmlRpcException(2, "Account expired");
		}
		return username;
	}

	private synchronized Map<String, Object> getLoginCredentials(Map<?, ?> params) throws XmlRpcException {
		String user = login(params);
		Map<String, Object> result = new HashMap<String, Object>();
		for (String key : data.stringPropertyNames()) {
			String field = key.substring(key.indexOf('.') + 1);
			if (!key.startsWith(user + ".") || field.contains(".") || field.equals("password")
				|| field.equals("expired")) {
				continue;
			}
			String value = data.getProperty(key);
			result.put(field, INT_FIELDS.contains(field) ? (Object) Integer.valueOf(value) : value);
		}
		if (useMediaProxy.containsKey(user)) {
			result.put("useMediaProxy", useMediaProxy.get(user));
		}
		List<Object> userContacts = new ArrayList<Object>();
		for (String[] c : list(user + ".userContact.", 6)) {
			Map<String, Object> contact = contact(c[1], c[2], c[3], c[4], c[5]);
			contact.put("id", Integer.valueOf(c[0]));
			userContacts.add(contact);
		}
		List<Object> serviceContacts = new ArrayList<Object>();
		for (String[] c : list(user + ".serviceContact.", 5)) {
			serviceContacts.add(contact(c[0], c[1], c[2], c[3], c[4]));
		}
		// A kind of contact the user has none of is left out of the answer.
		if (!userContacts.isEmpty()) {
			result.put("userContacts", userContacts.toArray());
		}
		if (!serviceContacts.isEmpty()) {
			result.put("serviceContacts", serviceContacts.toArray());
		}
		return result;
	}

	private Map<String, Object> contact(String name, String address, String quickDial, String image, String info) {
		Map<String, Object> contact = new HashMap<String, Object>();
		contact.put("name", name);
		contact.put("address", address);
		contact.put("quickDial", quickDial);
		contact.put("imageUrl", image.isEmpty() ? "" : "https://" + getDomain() + "/images/" + image);
		contact.put("info", info);
		return contact;
	}

	/**
	 * The entries prefix1, prefix2, ... split at ';' into their parts.
	 */
	private List<String[]> list(String prefix, int parts) {
		List<String[]> entries = new ArrayList<String[]>();
		for (int n = 1; data.getProperty(prefix + n) != null; n++) {
			entries.add(data.getProperty(prefix + n).split(";", parts));
		}
		return entries;
	}

	private synchronized Map<String, Object> setNotificationToken(Map<?, ?> params) throws XmlRpcException {
		String user = login(params);
		String token = (String) params.get("token");
		if (token == null || token.isEmpty()) {
			notificationTokens.remove(user);
		} else {
			notificationTokens.put(user, token);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sipAddress", data.getProperty(user + ".sipAddress"));
		result.put("token", token == null ? "" : token);
		return result;
	}

	private Map<String, Object> getMessages(Map<?, ?> params) throws XmlRpcException {
		String user = login(params);
		List<Object> messages = new ArrayList<Object>();
		for (String[] m : list(user + ".message.", 3)) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("id", Integer.valueOf(m[0]));
			message.put("read", m[1].equals("1"));
			message.put("text", m[2]);
			messages.add(message);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("messages", messages.toArray());
		return result;
	}

	private synchronized Map<String, Object> setUseMediaProxy(Map<?, ?> params) throws XmlRpcException {
		String user = login(params);
		String use = "1".equals(params.get("useMediaProxy")) ? "1" : "0";
		useMediaProxy.put(user, use);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("useMediaProxy", use);
		return result;
	}
}
