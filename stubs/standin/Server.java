// Stand-in for the app's backend: a Meteor server spoken to over DDP (WebSocket) plus its HTTP file server.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * DDP transport, sessions with Meteor's per-client merge box, and the in-memory collections. All
 * state is guarded by this object's monitor.
 */
public class Server {
	static final boolean LOG = System.getenv("STANDIN_LOG") != null;
	static final SecureRandom RND = new SecureRandom();
	static final String ID_CHARS = "23456789ABCDEFGHJKLMNPQRSTWXYZabcdefghijkmnopqrstuvwxyz";

	/** collection → id → document (with "_id") */
	final Map<String, Map<String, JsonObject>> db = new HashMap<>();
	final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
	final Methods m;
	final Http http;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-timer");
		t.setDaemon(true);
		return t;
	});
	WebSocketServer wss;
	int port;

	static class Sub {
		final String id, coll;
		final Predicate<JsonObject> match;

		Sub(String id, String coll, Predicate<JsonObject> match) {
			this.id = id;
			this.coll = coll;
			this.match = match;
		}
	}

	class Session {
		final WebSocket ws;
		final String id = rid();
		String userId;
		final Map<String, Sub> subs = new LinkedHashMap<>();
		/** what the client holds: collection → doc id → ids of the subs that hold it */
		final Map<String, Map<String, Set<String>>> box = new HashMap<>();
		int lastId;

		Session(WebSocket ws) {this.ws = ws;}

		void send(JsonObject o) {
			if (LOG) System.out.println("[standin] > " + o);
			try {
				ws.send(o.toString());
			} catch (Exception ignored) {
			}
		}
	}

	/** A Meteor.Error; message = "reason [error]" or "[error]". */
	static class MErr extends RuntimeException {
		final JsonElement error;
		final String reason;

		MErr(Object error, String reason) {
			super(reason == null ? "[" + error + "]" : reason + " [" + error + "]");
			this.error = j(error);
			this.reason = reason;
		}

		MErr(String error) {this(error, null);}

		JsonObject json() {
			return o("error", error, "reason", reason, "message", getMessage(), "errorType", "Meteor.Error");
		}
	}

	Server(int port, int httpPort) throws IOException {
		m = new Methods(this);
		http = new Http(this, httpPort);
		this.port = port != 0 ? port : freePort();
		wss = new WebSocketServer(new InetSocketAddress("127.0.0.1", this.port)) {
			@Override
			public void onOpen(WebSocket c, ClientHandshake h) {sessions.put(c, new Session(c));}

			@Override
			public void onClose(WebSocket c, int code, String reason, boolean remote) {
				Session s = sessions.remove(c);
				if (s != null) closed(s);
			}

			@Override
			public void onMessage(WebSocket c, String text) {
				Session s = sessions.get(c);
				if (s != null) receive(s, text);
			}

			@Override
			public void onError(WebSocket c, Exception e) {
				if (LOG) e.printStackTrace();
			}

			@Override
			public void onStart() {}
		};
		m.init();
	}

	// ==================== API ====================

	/** Starts on the given port (0 = a free one); the HTTP server takes a free port. */
	public static Server start(int port) throws IOException {return start(port, 0);}

	public static Server start(int port, int httpPort) throws IOException {
		Server s = new Server(port, httpPort);
		s.http.start();
		s.wss.start();
		// the selector thread binds asynchronously: wait until the port answers
		for (int i = 0; i < 200; i++) {
			try (java.net.Socket k = new java.net.Socket("127.0.0.1", s.port)) {
				break;
			} catch (IOException e) {
				try {Thread.sleep(10);} catch (InterruptedException x) {break;}
			}
		}
		return s;
	}

	public int port() {return port;}

	public String wsUrl() {return "ws://127.0.0.1:" + port + "/websocket";}

	public String httpBase() {return http.base();}

	public void stop() {
		try {
			wss.stop(1000);
		} catch (Exception ignored) {
		}
		http.stop();
		timer.shutdownNow();
	}

	/** The id of the user with this login, or null. */
	public synchronized String userId(String username) {return m.byName(username);}

	/** The last code e-mailed (logged) to this address: password reset or e-mail verification. */
	public synchronized String lastCode(String email) {return m.codes.get(email.toLowerCase());}

	/** A copy of one document, or null. */
	public synchronized JsonObject doc(String coll, String id) {
		JsonObject d = col(coll).get(id);
		return d == null ? null : d.deepCopy();
	}

	/** Copies of the documents of a collection. */
	public synchronized List<JsonObject> docs(String coll) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject d : col(coll).values()) r.add(d.deepCopy());
		return r;
	}

	/** What the app reported through users.event, oldest first. */
	public synchronized List<JsonObject> events() {return new ArrayList<>(m.events);}

	/** Adds a promo code worth the given karma. */
	public synchronized void addPromo(String code, int karma) {m.promos.put(code.toLowerCase(), karma);}

	/** Every n-th search of a user needs a robot check (0 = never). */
	public synchronized void robotEvery(int n) {m.robotEvery = n;}

	/** What users sent with feedback.send ({userId, feedback:params, createdAt}). */
	public synchronized List<JsonObject> feedback() {return new ArrayList<>(m.feedback);}

	/** Runs a method as the given user (a second account for tests; null = not logged in). */
	public synchronized JsonElement callAs(String userId, String method, Object... params) {
		Session ss = new Session(null);
		ss.userId = userId;
		JsonArray a = new JsonArray();
		for (Object p : params) a.add(j(p));
		return m.call(ss, method, a);
	}

	/** Issues a captcha token, as POST /captcha does. */
	public synchronized String captchaToken() {return m.captcha();}

	public static void main(String[] args) throws IOException {
		int p = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Server s = start(p, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("[standin] DDP " + s.wsUrl() + "  HTTP " + s.httpBase());
	}

	// ==================== DDP ====================

	synchronized void receive(Session s, String text) {
		if (LOG) System.out.println("[standin] < " + text);
		JsonObject msg;
		try {
			msg = JsonParser.parseString(text).getAsJsonObject();
		} catch (Exception e) {
			s.send(o("msg", "error", "reason", "Bad request", "offendingMessage", text));
			return;
		}
		// Messages of any other type get no reply here, whereas a Meteor server answers an unknown
		// msg type with an error message.
		String t = str(msg, "msg"), id = str(msg, "id");
		if (id != null && ("method".equals(t) || "sub".equals(t))) {
			try {
				s.lastId = Math.max(s.lastId, Integer.parseInt(id));
			} catch (NumberFormatException ignored) {
			}
		}
		JsonArray params = msg.has("params") && msg.get("params").isJsonArray() ? msg.getAsJsonArray("params") : new JsonArray();
		// Every connect is answered with connected, whatever version the client proposes; a Meteor
		// server answers an unsupported version with a failed message instead.
		if ("connect".equals(t)) {
			s.send(o("msg", "connected", "session", s.id));
		} else if ("ping".equals(t)) {
			s.send(o("msg", "pong", "id", id));
		} else if ("method".equals(t)) {
			JsonObject r = o("msg", "result", "id", id);
			try {
				JsonElement res = m.call(s, str(msg, "method"), params);
				if (res != null && !res.isJsonNull()) r.add("result", res);
			} catch (MErr e) {
				r.add("error", e.json());
			} catch (RuntimeException e) {
				e.printStackTrace();
				r.add("error", new MErr(500, "Internal server error").json());
			}
			// Only the result message goes out; a Meteor server also sends an updated message
			// naming the method id once the method's writes have reached the client, and this stub
			// never sends one.
			s.send(r);
		} else if ("sub".equals(t)) {
			try {
				Sub sub = m.publish(s, id, str(msg, "name"), params.size() > 0 && params.get(0).isJsonObject() ? params.get(0).getAsJsonObject() : new JsonObject());
				s.subs.put(id, sub);
				for (JsonObject d : new ArrayList<>(col(sub.coll).values())) sync(s, sub.coll, d, null, false);
				s.send(o("msg", "ready", "subs", a(id)));
			} catch (MErr e) {
				s.send(o("msg", "nosub", "id", id, "error", e.json()));
			} catch (RuntimeException e) {
				e.printStackTrace();
				s.send(o("msg", "nosub", "id", id, "error", new MErr(500, "Internal server error").json()));
			}
		} else if ("unsub".equals(t)) {
			// An unknown sub id gets no nosub here, while a Meteor server answers every unsub with
			// nosub.
			Sub sub = s.subs.remove(id);
			if (sub != null) {
				for (JsonObject d : new ArrayList<>(col(sub.coll).values())) sync(s, sub.coll, d, null, false);
				s.send(o("msg", "nosub", "id", id));
			}
			// the client files an unsub callback under its next command id: answer it
			s.send(o("msg", "result", "id", String.valueOf(++s.lastId)));
		}
	}

	synchronized void closed(Session s) {
		String uid = s.userId;
		s.userId = null;
		if (uid != null) m.presence(uid);
	}

	/** Logs the session in as uid: the own users document is published to it from now on. */
	void login(Session s, String uid) {
		String old = s.userId;
		s.userId = uid;
		Sub u = new Sub("_user", "users", d -> id(d).equals(s.userId));
		s.subs.put(u.id, u);
		for (JsonObject d : new ArrayList<>(col("users").values())) sync(s, "users", d, null, false);
		if (old != null && !old.equals(uid)) m.presence(old);
		m.presence(uid);
	}

	List<Session> sessionsOf(String uid) {
		List<Session> r = new ArrayList<>();
		for (Session s : sessions.values()) if (uid.equals(s.userId)) r.add(s);
		return r;
	}

	/**
	 * Brings one client's copy of a document up to date: added when a sub starts to hold it,
	 * removed when none does, changed (with the changed fields) otherwise.
	 */
	void sync(Session s, String coll, JsonObject d, JsonObject ch, boolean gone) {
		String id = id(d);
		Map<String, Set<String>> cb = s.box.computeIfAbsent(coll, k -> new HashMap<>());
		Set<String> had = cb.getOrDefault(id, Set.of());
		Set<String> now = new HashSet<>();
		if (!gone) {
			for (Sub sub : s.subs.values()) if (sub.coll.equals(coll) && sub.match.test(d)) now.add(sub.id);
		}
		if (had.isEmpty() && !now.isEmpty()) {
			JsonObject f = d.deepCopy();
			f.remove("_id");
			s.send(o("msg", "added", "collection", coll, "id", id, "fields", f));
		} else if (!had.isEmpty() && now.isEmpty()) {
			s.send(o("msg", "removed", "collection", coll, "id", id));
		} else if (!now.isEmpty() && ch != null) {
			JsonObject f = new JsonObject();
			JsonArray cleared = new JsonArray();
			for (Map.Entry<String, JsonElement> e : ch.entrySet()) {
				if (e.getValue().isJsonNull()) cleared.add(e.getKey());
				else f.add(e.getKey(), e.getValue());
			}
			JsonObject msg = o("msg", "changed", "collection", coll, "id", id, "fields", f);
			if (cleared.size() > 0) msg.add("cleared", cleared);
			s.send(msg);
		}
		if (now.isEmpty()) cb.remove(id);
		else cb.put(id, now);
	}

	void fan(String coll, JsonObject d, JsonObject ch, boolean gone) {
		for (Session s : sessions.values()) sync(s, coll, d, ch, gone);
	}

	// ==================== collections ====================

	Map<String, JsonObject> col(String coll) {return db.computeIfAbsent(coll, k -> new LinkedHashMap<>());}

	JsonObject get(String coll, String id) {return id == null ? null : col(coll).get(id);}

	List<JsonObject> find(String coll, Predicate<JsonObject> p) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject d : col(coll).values()) if (p.test(d)) r.add(d);
		return r;
	}

	JsonObject insert(String coll, JsonObject d) {
		if (!d.has("_id")) d.addProperty("_id", rid());
		col(coll).put(id(d), d);
		fan(coll, d, null, false);
		return d;
	}

	/** Sets top-level fields (a JSON null clears one); only real changes go out. */
	void update(String coll, String id, JsonObject f) {
		JsonObject d = get(coll, id);
		if (d == null) return;
		JsonObject ch = new JsonObject();
		for (Map.Entry<String, JsonElement> e : f.entrySet()) {
			String k = e.getKey();
			JsonElement v = e.getValue();
			if (v == null || v.isJsonNull()) {
				if (d.has(k)) {
					d.remove(k);
					ch.add(k, JsonNull.INSTANCE);
				}
			} else if (!v.equals(d.get(k))) {
				d.add(k, v.deepCopy());
				ch.add(k, v);
			}
		}
		if (ch.size() > 0) fan(coll, d, ch, false);
	}

	void update(String coll, String id, Object... kv) {update(coll, id, o(kv));}

	void remove(String coll, String id) {
		JsonObject d = col(coll).remove(id);
		if (d != null) fan(coll, d, null, true);
	}

	void removeAll(String coll, Predicate<JsonObject> p) {
		for (JsonObject d : find(coll, p)) remove(coll, id(d));
	}

	void later(long ms, Runnable r) {
		timer.schedule(() -> {
			synchronized (Server.this) {
				r.run();
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	// ==================== JSON helpers ====================

	static String rid() {return rid(17);}

	static String rid(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(ID_CHARS.charAt(RND.nextInt(ID_CHARS.length())));
		return sb.toString();
	}

	static String id(JsonObject d) {return d.get("_id").getAsString();}

	static JsonElement j(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof String) return new JsonPrimitive((String) v);
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Iterable) {
			JsonArray r = new JsonArray();
			for (Object x : (Iterable<?>) v) r.add(j(x));
			return r;
		}
		if (v instanceof Map) {
			JsonObject r = new JsonObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) r.add(String.valueOf(e.getKey()), j(e.getValue()));
			return r;
		}
		throw new IllegalArgumentException(String.valueOf(v));
	}

	/** An object from key/value pairs; null values are left out. */
	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.add((String) kv[i], j(kv[i + 1]));
		return r;
	}

	/** Like o(), but null values are kept as JSON nulls (they clear fields in update). */
	static JsonObject on(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], j(kv[i + 1]));
		return r;
	}

	static JsonArray a(Object... v) {
		JsonArray r = new JsonArray();
		for (Object x : v) r.add(j(x));
		return r;
	}

	static JsonObject date(long ms) {return o("$date", ms);}

	static long ms(JsonElement e) {
		if (e != null && e.isJsonObject() && e.getAsJsonObject().has("$date")) return e.getAsJsonObject().get("$date").getAsLong();
		return 0;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	static String str(JsonObject o, String k, String def) {
		String v = str(o, k);
		return v == null ? def : v;
	}

	static int num(JsonObject o, String k, int def) {
		JsonElement e = o == null ? null : o.get(k);
		try {
			return e == null || !e.isJsonPrimitive() ? def : e.getAsInt();
		} catch (NumberFormatException x) {
			return def;
		}
	}

	static boolean bool(JsonObject o, String k, boolean def) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || !e.isJsonPrimitive() ? def : e.getAsBoolean();
	}

	static JsonArray arr(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	static JsonObject obj(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	static Set<String> strs(JsonArray a) {
		Set<String> r = new HashSet<>();
		for (JsonElement e : a) if (e.isJsonPrimitive()) r.add(e.getAsString());
		return r;
	}

	static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}
}
