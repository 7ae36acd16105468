package com.garvotra.httpeek;

import com.garvotra.Settings;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test helper for the proxy tests: the working directory and database, a local web site over HTTP
 * and HTTPS (key store resource/ss.key, which the proxy's own HTTP client is told to trust), and
 * requests sent through the proxy on ProxyPort the way a browser or curl -x (-k) sends them.
 */
public class ProxyFixture {

	/** "METHOD path?query body" of each request the site served, in order. */
	public static final List<String> served = new CopyOnWriteArrayList<String>();

	private static HttpServer site;
	private static HttpsServer secureSite;

	/** Sets the working directory, loads the settings and connects to the database. */
	public static void setUpWorkingDir() throws Exception {
		General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
		Settings.load();
		DataMain.startHypersonic();
	}

	public static int proxyPort() {
		return Integer.parseInt(Settings.getProperties().getProperty("ProxyPort"));
	}

	/**
	 * Starts the site. Paths: /set sets the cookie srv=1, /style.css is CSS, /app.js?v=1 is
	 * JavaScript, /pic.gif is an image, /missing is a 404; any other path (or a POST) is an HTML
	 * page naming the path (or echoing the body), with the header X-Fixture: yes.
	 */
	public static void startSite() throws Exception {
		String keyStore = General.WORKING_DIR + "resource/ss.key";
		System.setProperty("javax.net.ssl.trustStore", keyStore);
		System.setProperty("javax.net.ssl.trustStorePassword", "password");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ProxyFixture::serve);
		site.start();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "password".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "password".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		secureSite = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureSite.setHttpsConfigurator(new HttpsConfigurator(context));
		secureSite.createContext("/", ProxyFixture::serve);
		secureSite.start();
	}

	public static void stopSite() {
		if (site != null) {
			site.stop(0);
		}
		if (secureSite != null) {
			secureSite.stop(0);
		}
	}

	public static String siteURL(String path) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}

	public static String secureSiteURL(String path) {
		return "https://localhost:" + secureSite.getAddress().getPort() + path;
	}

	private static void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().toString();
		String requestBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		served.add(exchange.getRequestMethod() + " " + path + (requestBody.length() > 0 ? " " + requestBody : ""));
		String type = "text/html";
		int status = 200;
		byte[] body;
		if (path.startsWith("/style.css")) {
			type = "text/css";
			body = "p { color: red }".getBytes("UTF-8");
		} else if (path.startsWith("/app.js")) {
			type = "text/javascript";
			body = "var a = 1;".getBytes("UTF-8");
		} else if (path.startsWith("/pic.gif")) {
			type = "image/gif";
			body = new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b };
		} else if (path.startsWith("/missing")) {
			status = 404;
			body = "<html><body>Not here</body></html>".getBytes("UTF-8");
		} else {
			if (path.startsWith("/set")) {
				exchange.getResponseHeaders().add("Set-Cookie", "srv=1; Path=/");
			}
			String text = "POST".equals(exchange.getRequestMethod()) ? "posted:" + requestBody : "Hello from " + path;
			body = ("<html><head><title>Fixture</title></head><body><p>" + text + "</p></body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Fixture", "yes");
		}
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Sends a request through the proxy on ProxyPort; HTTPS certificates are not checked (curl -k).
	 * @param postData the body of a POST, or null for a GET
	 * @param cookie a Cookie header value, or null
	 * @return the status code, a newline and the body
	 */
	public static String viaProxy(String url, String postData, String cookie) throws Exception {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort()));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		if (connection instanceof HttpsURLConnection) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (postData != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(postData.getBytes("UTF-8"));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(body);
			in.close();
		}
		// Like curl, take only as many bytes as Content-Length announces.
		byte[] bytes = body.toByteArray();
		long length = connection.getContentLengthLong();
		return status + "\n" + new String(bytes, 0, length > -1 && length < bytes.length ? (int) length : bytes.length, "UTF-8");
	}

	/** Waits until the session holds the given number of transactions, all finished. */
	public static void waitForTransactions(HTTPSession session, int count) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			boolean finished = session.getNumHTTPTransactions() == count;
			for (int sequence = 1; finished && sequence <= count; sequence++) {
				HTTPTransaction transaction = session.getHTTPTransaction(sequence);
				String status = transaction == null ? "" : transaction.getStatus();
				finished = status.equals("Transaction complete.") || status.equals("Error.");
			}
			if (finished) {
				return;
			}
			Thread.sleep(100);
		}
	}
}
