package com.mivano.wuliucheng;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A local HTTP server that Java's HTTP reaches as a proxy: it answers the app's full URLs by path. */
public class TestBackend {
	private final HttpServer server;
	private final Map<String, String> replies = new LinkedHashMap<>();
	/** Decoded request targets ("http://host/path?query"), in order. */
	public final List<String> requests = new ArrayList<>();
	public int status = 200;
	/** How long each answer takes, as over a real network. */
	public long delayMillis;

	public TestBackend() throws Exception {
		// Port 0 lets the system pick a free port, and the proxy properties below pass it on.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Decoded so that tests can match non-ASCII query values such as "fztitle=杭州" as text.
			String target = URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8");
			synchronized (requests) {
				requests.add(target);
			}
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			String body = "";
			// Every entry is checked, so the last-added matching suffix wins. With no match, the
			// answer is an empty body.
			for (Map.Entry<String, String> reply : replies.entrySet()) {
				if (exchange.getRequestURI().getPath().endsWith(reply.getKey())) {
					body = reply.getValue();
				}
			}
			byte[] bytes = body.getBytes("UTF-8");
			// The one status goes to every path, whether or not it matched a reply.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// These are JVM-wide settings, so only one backend can serve at a time; stop() clears
		// them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Answers every path that ends with pathEnd with body. */
	public TestBackend reply(String pathEnd, String body) {
		replies.put(pathEnd, body);
		return this;
	}

	/** The requests whose target contains part. */
	public List<String> requestsTo(String part) {
		List<String> found = new ArrayList<>();
		synchronized (requests) {
			for (String r : requests) {
				if (r.contains(part)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
