// A stand-in for the church API and content server (not the real one): serves setup, the wrapper and sample content.
package com.lanmetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

	private static final Pattern SETUP = Pattern.compile("/([^/]+)/apps/([^/]+)/setup");
	private static final Pattern GENERATED = Pattern.compile("/content/media/generated/(\\d+)\\.\\w+");

	private final Set<String> serverNames;
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public ApiServer(String... serverNames) {
		this.serverNames = Set.of(serverNames);
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The value for the system property lanmetra.apiHost. */
	public String hostSetting() {
		return baseUrl() + "/%s";
	}

	/** Path and query of every request received, in order. */
	public List<String> requests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		try (exchange) {
			serve(exchange, uri.getPath(), uri.getRawQuery());
		}
	}

	private void serve(HttpExchange exchange, String path, String query) throws IOException {
		Matcher setup = SETUP.matcher(path);
		Matcher generated = GENERATED.matcher(path);
		if (setup.matches()) {
			if (!serverNames.contains(setup.group(1))) {
				send(exchange, 500, "text/plain", "server unavailable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String appKey = setup.group(2);
			String json = ApiServer.class.getResource("/content/" + appKey + "/structure.xml") == null
					? "{\"constants\":{}}"
					: "{\"constants\":{\"structure_url\":\"" + baseUrl() + "/content/" + appKey
							+ "/structure.xml\",\"wrapper_url\":\"" + baseUrl() + "/wrapper\"}}";
			send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/wrapper")) {
			String destination = parameter(query, "destination");
			if (destination != null && destination.startsWith(baseUrl() + "/")) {
				URI target = URI.create(destination);
				serve(exchange, target.getPath(), target.getRawQuery());
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} else if (generated.matches()) {
			byte[] bytes = new byte[Integer.parseInt(generated.group(1))];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) i;
			}
			send(exchange, 200, contentType(path), bytes);
		} else if (path.startsWith("/content/") && !path.contains("..")) {
			InputStream in = ApiServer.class.getResourceAsStream(path);
			if (in == null) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			byte[] bytes;
			try (in) {
				bytes = in.readAllBytes();
			}
			if (path.endsWith(".xml") || path.endsWith(".json")) {
				Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
				bytes = new String(bytes, StandardCharsets.UTF_8)
						.replace("{base}", baseUrl())
						.replace("{soon}", now.plus(1, ChronoUnit.DAYS).toString())
						.replace("{pastEnd}", now.minus(1, ChronoUnit.DAYS).toString())
						.replace("{past}", now.minus(2, ChronoUnit.DAYS).toString())
						.getBytes(StandardCharsets.UTF_8);
			}
			send(exchange, 200, contentType(path), bytes);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static String contentType(String path) {
		String extension = path.substring(path.lastIndexOf('.') + 1);
		switch (extension) {
			case "xml": return "text/xml; charset=utf-8";
			case "json": return "application/json";
			case "mp3": return "audio/mpeg";
			case "mp4": return "video/mp4";
			case "png": return "image/png";
			default: return "application/octet-stream";
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
