// A plain stand-in for the SDK's ad server, which is an ad service and not rebuilt here. It answers
// each fetch of the SDK from the data file ads.json beside it (a page of PAGE_SIZE ads for the paged
// lists), serves the placeholder images in img/ and a placeholder package for each APK link, and
// prints the show and click records it receives.
// Start it from the project's root: java stubs/adserver/AdServer.java [port]   (default 8765)

package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;

public class AdServer {
	static final int PAGE_SIZE = 4;
	/** The lists of a paged reply that are paged; its other members come on page 1 only. */
	static final List<String> PAGED = List.of("bottom", "list");

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("ad server stand-in on http://127.0.0.1:" + port + "/");
	}

	public static HttpServer start(int port) throws IOException {
		Path dir = Path.of("stubs/adserver");
		String data = Files.readString(dir.resolve("ads.json"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, data, dir));
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, String data, Path dir) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String type = "application/json; charset=utf-8";
		byte[] body = null;
		if (path.startsWith("img/") && Files.isRegularFile(dir.resolve(path))) {
			type = "image/png";
			body = Files.readAllBytes(dir.resolve(path));
		} else if (path.startsWith("apk/")) {
			type = "application/vnd.android.package-archive";
			body = ("placeholder package " + path.substring(4)).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("record/")) {
			System.out.println("ad server: " + path.substring(7) + " of app " + params.get("appId") + ", ad "
					+ params.get("adId") + ", position " + params.get("position") + ", from " + params.get("packageName"));
			body = "{}".getBytes(StandardCharsets.UTF_8);
		} else {
			String value = member(data, path);
			if (value != null) {
				if (params.containsKey("page")) {
					value = page(value, Integer.parseInt(params.get("page")));
				}
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
				body = value.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	static Map<String, String> form(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Page N of a reply: of the array itself, or of the paged lists of the object. */
	static String page(String value, int page) {
		if (value.startsWith("[")) {
			return slice(value, page);
		}
		StringJoiner out = new StringJoiner(",", "{", "}");
		for (String member : items(value)) {
			if (PAGED.contains(key(member))) {
				out.add("\"" + key(member) + "\":" + slice(value(member), page));
			} else if (page == 1) {
				out.add(member);
			}
		}
		return out.toString();
	}

	static String slice(String array, int page) {
		List<String> items = items(array);
		int from = Math.min(items.size(), Math.max(0, page - 1) * PAGE_SIZE);
		return "[" + String.join(",", items.subList(from, Math.min(items.size(), from + PAGE_SIZE))) + "]";
	}

	/** The raw text of the top-level object's member named key, or null. */
	static String member(String object, String key) {
		for (String member : items(object)) {
			if (key(member).equals(key)) {
				return value(member);
			}
		}
		return null;
	}

	/** The raw texts of the items of a JSON array, or of the members of a JSON object. */
	static List<String> items(String json) {
		json = json.trim();
		List<String> items = new ArrayList<>();
		int depth = 0;
		int start = 1;
		boolean inString = false;
		for (int i = 1; i < json.length() - 1; i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				depth--;
			} else if (c == ',' && depth == 0) {
				items.add(json.substring(start, i).trim());
				start = i + 1;
			}
		}
		String last = json.substring(start, json.length() - 1).trim();
		if (!last.isEmpty()) {
			items.add(last);
		}
		return items;
	}

	static String key(String member) {
		return member.substring(1, member.indexOf('"', 1));
	}

	static String value(String member) {
		return member.substring(member.indexOf(':', member.indexOf('"', 1)) + 1).trim();
	}
}
