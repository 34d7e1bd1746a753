// Stand-in for the backend's HTTP file server, plus the Giphy REST catalogue, the Azure Translator and a captcha issuer.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static standin.Server.*;

class Http {
	/** The GIF catalogue: id, type, title. */
	static final String[][] GIFS = {
		{"gif01", "gif", "happy dance party"}, {"gif02", "gif", "thumbs up good job"}, {"gif03", "gif", "cat typing fast"},
		{"gif04", "gif", "hello wave hi"}, {"gif05", "gif", "sad rain cry"}, {"gif06", "gif", "laughing dog lol"},
		{"gif07", "gif", "love hearts kiss"}, {"stk01", "sticker", "red heart love"}, {"stk02", "sticker", "party popper yay"},
		{"stk03", "sticker", "cool sunglasses"}, {"stk04", "sticker", "sleepy moon good night"}, {"stk05", "sticker", "coffee cup morning"}};

	final Server s;
	final HttpServer http;
	/** file id → bytes; owner: the user who may fetch it through /raw, or "*" for a public image */
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> owner = new HashMap<>();

	Http(Server s, int port) throws IOException {
		this.s = s;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				e.printStackTrace();
				reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				x.close();
			}
		});
		http.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
	}

	String base() {return "http://127.0.0.1:" + http.getAddress().getPort();}

	void start() {http.start();}

	void stop() {http.stop(0);}

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
		String[] seg = path.substring(1).split("/");
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		byte[] body = x.getRequestBody().readAllBytes();
		if (LOG) System.out.println("[standin] HTTP " + method + " " + x.getRequestURI());
		Matcher m;
		if (path.equals("/captcha")) {
			synchronized (s) {
				text(x, 200, s.m.captcha());
			}
		} else if (method.equals("POST") && seg.length == 3 && seg[0].equals("up")) {
			upload(x, seg[1], seg[2], multipart(x, body));
		} else if (seg.length == 3 && seg[0].equals("raw")) {
			byte[] f;
			synchronized (s) {
				f = authorized(x, seg[2]) && seg[2].equals(owner.get(seg[1])) ? files.get(seg[1]) : null;
			}
			if (f == null) text(x, 404, "not found");
			else reply(x, 200, "application/octet-stream", f);
		} else if (seg.length == 2 && seg[0].equals("file")) {
			byte[] f;
			synchronized (s) {
				f = "*".equals(owner.get(seg[1])) ? files.get(seg[1]) : null;
			}
			if (f == null) text(x, 404, "not found");
			else reply(x, 200, "image/jpeg", f);
		} else if ((m = Pattern.compile("/img/([^/]+)/(\\d+)\\.png").matcher(path)).matches()) {
			int n = Math.min(512, Integer.parseInt(m.group(2)));
			reply(x, 200, "image/png", image(m.group(1), n, n, "png"));
		} else if ((m = Pattern.compile("/gif/([^/]+)/(\\d+)x(\\d+)\\.gif").matcher(path)).matches() && gif(m.group(1)) != null) {
			reply(x, 200, "image/gif", image(m.group(1), Math.min(480, Integer.parseInt(m.group(2))), Math.min(480, Integer.parseInt(m.group(3))), "gif"));
		} else if (seg.length >= 3 && seg[0].equals("v1")) {
			giphy(x, seg, q);
		} else if (path.equals("/translate") && method.equals("POST")) {
			translate(x, q, body);
		} else text(x, 404, "not found");
	}

	// ==================== files ====================

	/** The secret header must be a live login token of the user. */
	boolean authorized(HttpExchange x, String uid) {
		Methods.Acc a = s.m.acc(uid);
		String secret = x.getRequestHeaders().getFirst("secret");
		return a != null && secret != null && a.tokens.contains(secret);
	}

	String store(byte[] data, String who) {
		String id = rid();
		files.put(id, data);
		owner.put(id, who);
		return id;
	}

	void upload(HttpExchange x, String kind, String uid, Map<String, byte[]> parts) throws IOException {
		String h;
		synchronized (s) {
			if (!authorized(x, uid)) {
				text(x, 403, "forbidden");
				return;
			}
			if (kind.equals("ava") && parts.containsKey("file")) {
				String id = store(parts.get("file"), "*");
				String url = base() + "/file/" + id;
				s.m.addAva(uid, o("_id", id, "low", url, "medium", url, "high", url), "1".equals(x.getRequestHeaders().getFirst("one")));
				h = a(o("id", id)).toString();
			} else if (kind.equals("raw") && parts.containsKey("file1") && parts.containsKey("file2")) {
				String fuid = x.getRequestHeaders().getFirst("friend-user-id");
				JsonArray size = JsonParser.parseString(str(x, "size", "[0,0]")).getAsJsonArray();
				String id1 = store(parts.get("file1"), uid), id2 = store(parts.get("file2"), fuid);
				if (!s.m.attach(uid, str(x, "message-id", ""), str(x, "friend-message-id", ""), id1, id2, size)) {
					text(x, 404, "no message");
					return;
				}
				h = a(o("id", id1), o("id", id2)).toString();
			} else {
				text(x, 400, "bad request");
				return;
			}
		}
		reply(x, 200, "application/json", h.getBytes(StandardCharsets.UTF_8));
	}

	static String str(HttpExchange x, String header, String def) {
		String v = x.getRequestHeaders().getFirst(header);
		return v == null ? def : v;
	}

	static Map<String, byte[]> multipart(HttpExchange x, byte[] body) {
		Map<String, byte[]> r = new HashMap<>();
		String ct = str(x, "Content-Type", "");
		int bi = ct.indexOf("boundary=");
		if (bi < 0) return r;
		byte[] delim = ("--" + ct.substring(bi + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2, next = indexOf(body, delim, start), he = indexOf(body, crlf2, start);
			if (next < 0 || he < 0 || he > next) break;
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, he - start, StandardCharsets.ISO_8859_1));
			if (m.find()) r.put(m.group(1), Arrays.copyOfRange(body, he + 4, next - 2));
			pos = next;
		}
		return r;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
			return i;
		}
		return -1;
	}

	/** A small generated picture, its colour taken from the key. */
	static byte[] image(String key, int w, int h, String fmt) throws IOException {
		BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
		float hue = (key.hashCode() & 0xffff) / 65536f;
		int bg = key.equals("ava404") ? 0xb0b0b0 : java.awt.Color.HSBtoRGB(hue, 0.55f, 0.85f) & 0xffffff;
		int fg = java.awt.Color.HSBtoRGB(hue + 0.5f, 0.35f, 1f) & 0xffffff;
		for (int y = 0; y < img.getHeight(); y++)
			for (int xx = 0; xx < img.getWidth(); xx++) {
				double dx = (xx - w / 2.0) / w, dy = (y - h / 2.0) / h;
				img.setRGB(xx, y, dx * dx + dy * dy < 0.07 ? fg : bg);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, fmt, out);
		return out.toByteArray();
	}

	// ==================== Giphy ====================

	static String[] gif(String id) {
		for (String[] g : GIFS) if (g[0].equals(id)) return g;
		return null;
	}

	JsonObject gifJson(String[] g) {
		JsonObject fw = o("url", base() + "/gif/" + g[0] + "/200x150.gif", "width", "200", "height", "150");
		JsonObject or = o("url", base() + "/gif/" + g[0] + "/320x240.gif", "width", "320", "height", "240");
		return o("id", g[0], "type", g[1], "title", g[2], "images", o("fixed_width", fw, "original", or));
	}

	/**
	 * Unlike the Giphy API, no api_key is needed, and the catalogue is the twelve fixed entries.
	 * Search hits an entry only when a query word equals a whole word of its title. Trending
	 * returns every entry of the requested type. Any other third segment is taken as an id. Each
	 * result has just the fixed_width and original renditions, and both point at generated
	 * pictures.
	 */
	void giphy(HttpExchange x, String[] seg, Map<String, String> q) throws IOException {
		String type = seg[1].equals("stickers") ? "sticker" : "gif";
		JsonObject meta = o("status", 200, "msg", "OK");
		if (seg[2].equals("trending") || seg[2].equals("search")) {
			String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\W+");
			int off = Integer.parseInt(q.getOrDefault("offset", "0")), lim = Integer.parseInt(q.getOrDefault("limit", "25"));
			JsonArray all = new JsonArray(), data = new JsonArray();
			for (String[] g : GIFS) {
				if (!g[1].equals(type)) continue;
				boolean hit = seg[2].equals("trending");
				for (String w : words) if (!w.isEmpty() && Arrays.asList(g[2].split(" ")).contains(w)) hit = true;
				if (hit) all.add(gifJson(g));
			}
			for (int i = off; i < Math.min(all.size(), off + lim); i++) data.add(all.get(i));
			json(x, 200, o("data", data, "pagination", o("total_count", all.size(), "count", data.size(), "offset", off), "meta", meta));
		} else {
			String[] g = gif(seg[2]);
			if (g == null) json(x, 404, o("data", a(), "meta", o("status", 404, "msg", "Not Found")));
			else json(x, 200, o("data", gifJson(g), "meta", meta));
		}
	}

	// ==================== translator ====================

	void translate(HttpExchange x, Map<String, String> q, byte[] body) throws IOException {
		// Unlike Azure Translator, which needs api-version and returns real translations, this
		// accepts only bearer tokens from translate.getAzureToken and ignores api-version. Each
		// text comes back prefixed with "[to] ", with one translation and the last "to" value
		// winning. The language is "from" when given, else "ru" for any Cyrillic letter and "en"
		// otherwise, with score 1.
		String auth = str(x, "Authorization", "");
		Long exp;
		synchronized (s) {
			exp = s.m.azure.get(auth.replaceFirst("^Bearer ", ""));
		}
		if (exp == null || exp < System.currentTimeMillis()) {
			json(x, 401, o("error", o("code", 401000, "message", "The request is not authorized because credentials are missing or invalid.")));
			return;
		}
		String to = q.get("to");
		if (to == null) {
			json(x, 400, o("error", o("code", 400036, "message", "The target language is not valid.")));
			return;
		}
		JsonArray r = new JsonArray();
		for (JsonElement e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
			String t = Server.str(e.getAsJsonObject(), "Text", "");
			String from = q.getOrDefault("from", t.codePoints().anyMatch(c -> Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CYRILLIC) ? "ru" : "en");
			r.add(o("detectedLanguage", o("language", from, "score", 1), "translations", a(o("text", "[" + to + "] " + t, "to", to))));
		}
		json(x, 200, r);
	}

	// ==================== plumbing ====================

	static Map<String, String> query(String raw) {
		Map<String, String> r = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) r.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return r;
	}

	static void json(HttpExchange x, int code, JsonElement e) throws IOException {
		reply(x, code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void text(HttpExchange x, int code, String t) throws IOException {
		reply(x, code, "text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange x, int code, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(data);
		}
	}
}
