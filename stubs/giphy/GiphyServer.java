package giphy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Giphy web API (api.giphy.com), which cannot be reached here. A small HTTP server
 * on 127.0.0.1 that answers the requests the app makes, GET /v1/gifs/trending, /v1/gifs/search
 * (q, limit, offset) and /v1/stickers/trending, from the GIF files in one folder. Each entry has
 * the fields the app reads (images.original, original_still, fixed_height_downsampled with width
 * and height as text, fixed_height_small_still); every URL serves the GIF file itself under
 * /media/, so a "still" is the file's first frame. Search matches the words of q against the file
 * names. The api_key is not checked.
 *
 * By hand: java stubs/giphy/GiphyServer.java FOLDER [PORT] (port 8000 if not given), then point
 * GifSearchActivity.giphyApiBase at the address it prints.
 */
public class GiphyServer {

	private final File folder;
	private final HttpServer server;

	public GiphyServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/gifs/trending", exchange -> answerList(exchange, false));
		server.createContext("/v1/stickers/trending", exchange -> answerList(exchange, false));
		server.createContext("/v1/gifs/search", exchange -> answerList(exchange, true));
		server.createContext("/media/", this::answerFile);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The address to put in GifSearchActivity.giphyApiBase, e.g. http://127.0.0.1:8000. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private List<File> gifs() {
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".gif"));
		if (files == null)
			return new ArrayList<>();
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private void answerList(HttpExchange exchange, boolean search) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int limit = parseInt(query.get("limit"), 25);
		int offset = parseInt(query.get("offset"), 0);
		String[] words = search ? words(query.get("q")) : new String[0];

		List<File> found = new ArrayList<>();
		for (File gif : gifs()) {
			if (search && (words.length == 0 || !matches(gif.getName(), words)))
				continue;
			found.add(gif);
		}

		StringBuilder json = new StringBuilder("{\"data\":[");
		int count = 0;
		for (int i = offset; i < found.size() && count < limit; i++, count++) {
			if (count > 0)
				json.append(',');
			json.append(entry(found.get(i)));
		}
		json.append("],\"pagination\":{\"total_count\":").append(found.size()).append(",\"count\":").append(count)
				.append(",\"offset\":").append(offset).append("},\"meta\":{\"status\":200,\"msg\":\"OK\"}}");
		send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private String entry(File gif) throws IOException {
		int[] size = gifSize(gif);
		String url = getBaseUrl() + "/media/" + URLEncoder.encode(gif.getName(), "UTF-8").replace("+", "%20");
		String id = gif.getName().substring(0, gif.getName().length() - 4);
		String image = "{\"url\":\"" + url + "\",\"width\":\"" + size[0] + "\",\"height\":\"" + size[1] + "\"}";
		return "{\"type\":\"gif\",\"id\":\"" + escape(id) + "\",\"title\":\"" + escape(id) + "\",\"images\":{"
				+ "\"original\":" + image + ",\"original_still\":" + image + ",\"fixed_height_downsampled\":" + image
				+ ",\"fixed_height_small_still\":" + image + "}}";
	}

	private void answerFile(HttpExchange exchange) throws IOException {
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/media/".length()), "UTF-8");
		File file = new File(folder, name);
		if (name.contains("/") || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Width and height from the GIF header (logical screen size, little-endian at bytes 6 to 9). */
	private static int[] gifSize(File gif) throws IOException {
		byte[] header = new byte[10];
		try (InputStream in = new FileInputStream(gif)) {
			if (in.read(header) < 10)
				return new int[]{0, 0};
		}
		return new int[]{(header[6] & 0xff) | (header[7] & 0xff) << 8, (header[8] & 0xff) | (header[9] & 0xff) << 8};
	}

	/** Every word of the query must appear in the file name, ignoring case. */
	private static boolean matches(String fileName, String[] words) {
		String name = fileName.toLowerCase(Locale.ROOT);
		for (String word : words) {
			if (!name.contains(word))
				return false;
		}
		return true;
	}

	private static String[] words(String q) {
		if (q == null || q.trim().isEmpty())
			return new String[0];
		return q.trim().toLowerCase(Locale.ROOT).split("\\s+");
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return fallback;
		}
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: GiphyServer FOLDER_OF_GIFS [PORT]");
			System.exit(2);
		}
		GiphyServer server = new GiphyServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8000);
		server.start();
		System.out.println("Giphy stand-in at " + server.getBaseUrl() + " serving " + server.gifs().size()
				+ " GIFs from " + args[0]);
	}
}
