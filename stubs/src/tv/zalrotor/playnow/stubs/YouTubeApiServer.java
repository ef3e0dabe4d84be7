/*
 * Stand-in for the YouTube Data API v3, which no machine here can reach. It uses only the JDK
 * (com.sun.net.httpserver), listens on 127.0.0.1 alone, and answers from a TSV catalogue
 * (default stubs/data/catalogue.tsv; columns id, title, channelId, channelTitle, publishedAt,
 * views, regions, itags, description):
 *   GET /youtube/v3/videos?chart=mostPopular[&regionCode=KR][&maxResults=N]  most viewed first
 *   GET /youtube/v3/videos?id=<id>                                            that video or no items
 *   GET /youtube/v3/search?relatedToVideoId=<id>[&maxResults=N]              most shared title words first
 *   GET /vi/<id>/<name>.jpg        solid-colour PNG placeholder (hq* 480x360, else 120x90)
 *   GET /streams?v=<id>            {"<itag>":{"url":...,"meta":"mp4 360p"},...}, 404 for an unknown id
 *   GET /stream/<id>/<itag>.mp4    a few bytes of video/mp4
 * Anything else is 404. Start it with
 *   java stubs/src/tv/zalrotor/playnow/stubs/YouTubeApiServer.java [catalogue-path] [port]
 * (port 8089 by default, 0 for a free one; it prints the host), or from Java:
 *   new YouTubeApiServer(path, 0).start(); ... getHost(); ... stop();
 */
package tv.zalrotor.playnow.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class YouTubeApiServer {
	record Video(String id, String title, String channelId, String channelTitle, String publishedAt,
			long views, Set<String> regions, List<String> itags, String description) {}

	private static final Map<String, String> ITAG_META = Map.of("18", "mp4 360p", "22", "mp4 720p",
			"43", "webm 360p", "44", "webm 480p", "45", "webm 720p");
	private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
			'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

	private final List<Video> videos = new ArrayList<>();
	private final Map<String, Video> byId = new HashMap<>();
	private final Map<Integer, byte[]> images = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final ExecutorService executor;

	public YouTubeApiServer(Path catalogue, int port) {
		try {
			List<String> lines = Files.readAllLines(catalogue, StandardCharsets.UTF_8);
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
				if (line.isBlank()) continue;
				String[] c = Arrays.copyOf(line.split("\t", -1), 9);
				Arrays.setAll(c, i -> c[i] == null ? "" : c[i]);
				Video v = new Video(c[0].trim(), c[1], c[2], c[3], c[4], Long.parseLong(c[5].trim()),
						new HashSet<>(split(c[6].toUpperCase(Locale.ROOT))), split(c[7]), c[8]);
				videos.add(v);
				byId.put(v.id(), v);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "youtube-api-stub"); t.setDaemon(true); return t; });
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public void start() { server.start(); }
	public void stop() { server.stop(0); executor.shutdownNow(); }
	public int getPort() { return server.getAddress().getPort(); }
	public String getHost() { return "http://127.0.0.1:" + getPort(); }

	private static List<String> split(String list) {
		return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try { q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)); }
			catch (IllegalArgumentException malformedEscape) { /* skip the pair */ }
		}
		return q;
	}

	private static int max(Map<String, String> q) {
		try {
			return Math.max(0, Math.min(50, Integer.parseInt(q.getOrDefault("maxResults", "5").trim())));
		} catch (NumberFormatException e) {
			return 5;
		}
	}

	private static Set<String> words(String title) {
		return Arrays.stream(title.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toSet());
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String[] seg = path.split("/");
			// Requests are never checked for an API key or a part parameter, both of which the
			// real Data API requires, and every video item carries only id and snippet.
			if (!"GET".equals(ex.getRequestMethod())) send(ex, 404, null, new byte[0]);
			else if (path.equals("/youtube/v3/videos")) videos(ex, q);
			else if (path.equals("/youtube/v3/search")) related(ex, q);
			else if (path.equals("/streams")) streams(ex, q.getOrDefault("v", ""));
			else if (seg.length == 4 && seg[1].equals("vi")) thumbnail(ex, seg[3]);
			else if (seg.length == 4 && seg[1].equals("stream") && byId.containsKey(seg[2]) && seg[3].endsWith(".mp4")
					&& byId.get(seg[2]).itags().contains(seg[3].substring(0, seg[3].length() - 4))) send(ex, 200, "video/mp4", MP4);
			else send(ex, 404, null, new byte[0]);
		}
	}

	private void videos(HttpExchange ex, Map<String, String> q) throws IOException {
		List<Video> found = new ArrayList<>();
		if (q.containsKey("id")) {
			for (String id : split(q.get("id"))) if (byId.containsKey(id)) found.add(byId.get(id));
		} else if ("mostPopular".equals(q.get("chart"))) {
			String region = q.getOrDefault("regionCode", "").trim().toUpperCase(Locale.ROOT);
			for (Video v : videos) if (region.isEmpty() || v.regions().contains("*") || v.regions().contains(region)) found.add(v);
			found.sort(Comparator.comparingLong(Video::views).reversed());
		}
		int total = found.size();
		// No nextPageToken is ever produced, so results past maxResults cannot be paged to, unlike
		// the real API.
		if (!q.containsKey("id")) found = found.subList(0, Math.min(max(q), total));
		json(ex, total, found, false);
	}

	private void related(HttpExchange ex, Map<String, String> q) throws IOException {
		Video target = byId.get(q.getOrDefault("relatedToVideoId", ""));
		List<Video> found = new ArrayList<>();
		if (target != null) {
			Set<String> mine = words(target.title());
			Map<Video, Long> score = new HashMap<>();
			for (Video v : videos) if (!v.id().equals(target.id())) {
				found.add(v);
				score.put(v, words(v.title()).stream().filter(mine::contains).count());
			}
			found.sort(Comparator.comparingLong(score::get).reversed()); // stable: ties keep catalogue order
		}
		int total = found.size();
		json(ex, total, found.subList(0, Math.min(max(q), total)), true);
	}

	private void json(HttpExchange ex, int total, List<Video> items, boolean search) throws IOException {
		String host = getHost();
		// Search replies here also carry kind youtube#videoListResponse, whereas the real search
		// endpoint answers with youtube#searchListResponse.
		StringBuilder b = new StringBuilder("{\"kind\":\"youtube#videoListResponse\",\"pageInfo\":{\"totalResults\":")
				.append(total).append(",\"resultsPerPage\":").append(items.size()).append("},\"items\":[");
		for (int i = 0; i < items.size(); i++) {
			Video v = items.get(i);
			b.append(i == 0 ? "" : ",").append(search
					? "{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":" + str(v.id()) + "}"
					: "{\"kind\":\"youtube#video\",\"id\":" + str(v.id()));
			b.append(",\"snippet\":{\"publishedAt\":").append(str(v.publishedAt())).append(",\"channelId\":").append(str(v.channelId()))
					.append(",\"title\":").append(str(v.title())).append(",\"description\":").append(str(v.description()))
					.append(",\"channelTitle\":").append(str(v.channelTitle()))
					.append(",\"thumbnails\":{\"default\":{\"url\":").append(str(host + "/vi/" + v.id() + "/default.jpg"))
					.append(",\"width\":120,\"height\":90},\"high\":{\"url\":").append(str(host + "/vi/" + v.id() + "/hqdefault.jpg"))
					.append(",\"width\":480,\"height\":360}}}}");
		}
		send(ex, 200, "application/json; charset=UTF-8", b.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void streams(HttpExchange ex, String id) throws IOException {
		Video v = byId.get(id);
		if (v == null) { send(ex, 404, null, new byte[0]); return; }
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (String itag : v.itags())
			j.add(str(itag) + ":{\"url\":" + str(getHost() + "/stream/" + v.id() + "/" + itag + ".mp4")
					+ ",\"meta\":" + str(ITAG_META.getOrDefault(itag, "mp4 0p")) + "}");
		send(ex, 200, "application/json; charset=UTF-8", j.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void thumbnail(HttpExchange ex, String name) throws IOException {
		int w = name.startsWith("hq") ? 480 : 120;
		// The placeholder is PNG even though the path ends in .jpg, whereas YouTube's thumbnail
		// host serves JPEG images.
		send(ex, 200, "image/png", images.computeIfAbsent(w, k -> {
			BufferedImage img = new BufferedImage(k, k * 3 / 4, BufferedImage.TYPE_INT_RGB);
			Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0x5a6e8c); // one solid colour
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
			return out.toByteArray();
		}));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		return b.append('"').toString();
	}

	public static void main(String[] args) {
		YouTubeApiServer s = new YouTubeApiServer(Path.of(args.length > 0 ? args[0] : "stubs/data/catalogue.tsv"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println(s.getHost());
	}
}
