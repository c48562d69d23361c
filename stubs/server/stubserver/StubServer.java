/*
 * Stands in for the app's own server, that is every host *.example that the code calls (https on
 * 443, http on 80): a small working server on the JDK's com.sun.net.httpserver and Gson. It answers
 * each endpoint the app calls, computed from its own state, which starts from
 * stubs/server-data/data.json (users, categories, announcement, public recordings whose files lie
 * in stubs/server-data/recordings/<uuid>/) and keeps in memory what the app sends; files that the
 * app publishes go to a temporary folder. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts
 * and -Djavax.net.ssl.trustStore=stubs/truststore.jks; its key is stubs/server.jks.
 * Tests call StubServer.ensureStarted() (once per JVM, whatever the class loader) and reset().
 * Google sign-in: the sign-in stand-in gives the token "token-for:<accountName>"; the ticket
 * "GOOG-token-for:<account>" stands for the user whose email is <account>, made on first use, as a
 * first Google sign-in makes an account. The video renderer is a plain stand-in: it keeps each
 * conversion request and reports it queued; the next status query reports it finished, with a
 * signed link to a small placeholder file that this server serves (and, for a YouTube upload, a
 * made-up YouTube id). No video is made.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {

	static final File STUBS = new File(System.getProperty("stubserver.dir", "stubs"));
	static final File DATA = new File(STUBS, "server-data");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final Set<String> VISIBILITIES = Set.of("PRIVATE", "UNLISTED", "PUBLIC");
	static final Set<String> QUALITIES = Set.of("VQ480", "VQ720", "VQ1080");

	static class User { long id; String name, password, email, firstName, lastName; transient String youtubeAccount; }
	static class Rec {
		long id, duration, creatorId, createTime, modificationTime;
		int width, height;
		String uuid, title, description, visibility, categorySlug, accessToken;
		boolean removed;
		transient File dir;
		transient Map<String, String> fields = new HashMap<>();
	}
	static class Data { List<User> users; List<JsonObject> categories; JsonObject announcement; List<Rec> recordings; }
	static class Part { String name, filename; byte[] data; }
	static class Reply {
		final int code; final String type; final byte[] body; final List<String[]> headers = new ArrayList<>();
		Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
		Reply header(String name, String value) { headers.add(new String[] {name, value}); return this; }
	}

	private Data data;
	private final Map<String, User> tickets = new HashMap<>();
	private final Map<String, Rec> recs = new LinkedHashMap<>();
	private final Map<String, JsonObject> playlists = new LinkedHashMap<>();
	private final Map<String, List<JsonObject>> conversions = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final String secret = token();
	private File uploads;
	private long nextId;

	/** Starts the server once per JVM: the flag is a system property, so a second class loader sees it too. */
	public static synchronized void ensureStarted() {
		if (System.getProperty("stubserver.started") != null)
			return;
		try {
			StubServer server = new StubServer();
			server.load();
			server.listen();
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start (are ports 443 and 80 taken by another test run?)", e);
		}
		System.setProperty("stubserver.started", "true");
	}

	/** Back to the state of the data folder: no tickets, playlists, conversions or published recordings. */
	public static void reset() {
		ensureStarted();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/stub/reset").openConnection();
			c.setRequestMethod("POST");
			if (c.getResponseCode() != 200)
				throw new IllegalStateException("stub server reset failed");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized void load() throws IOException {
		data = GSON.fromJson(new String(Files.readAllBytes(new File(DATA, "data.json").toPath()), StandardCharsets.UTF_8), Data.class);
		tickets.clear();
		recs.clear();
		playlists.clear();
		conversions.clear();
		for (Rec r : data.recordings) {
			r.dir = new File(DATA, "recordings/" + r.uuid);
			recs.put(r.uuid, r);
		}
		nextId = 100;
		if (uploads == null)
			uploads = Files.createTempDirectory("stubserver").toFile();
	}

	private void listen() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(STUBS, "server.jks"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		// it listens where the hosts file sends the app's hosts (127.0.0.1 in stubs/hosts)
		InetAddress address = InetAddress.getByName("api.example");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
		for (HttpServer s : new HttpServer[] {https, http}) {
			s.createContext("/", this);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			synchronized (this) {
				reply = route(ex);
			}
		} catch (RuntimeException e) {
			reply = text(400, "bad request: " + e);
		} catch (Exception e) {
			reply = text(500, "server error: " + e);
		}
		System.out.println("stubserver: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + reply.code);
		ex.getResponseHeaders().set("Content-Type", reply.type);
		for (String[] h : reply.headers)
			ex.getResponseHeaders().add(h[0], h[1]);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0)
			ex.getResponseBody().write(reply.body);
		ex.close();
	}

	private Reply route(HttpExchange ex) throws IOException {
		String m = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
		String[] p = path.substring(1).split("/");
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String s = new String(body, StandardCharsets.UTF_8);
		User me = user(ex.getRequestHeaders().getFirst("Auth-Token"));

		// users and tickets
		if (path.equals("/login"))
			return m.equals("POST") ? ssoLogin(form(s)) : html(200, loginForm(""));
		if (path.equals("/logout")) {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			Matcher c = Pattern.compile("CASTGC=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
			if (c.find())
				tickets.remove(c.group(1));
			return html(200, "<p>Logged out.</p>").header("Set-Cookie", "CASTGC=; Max-Age=0; Path=/");
		}
		if (path.equals("/terms") || path.equals("/privacy"))
			return html(200, "<h1>" + p[0] + "</h1>");
		if (path.equals("/ws/user/auth-token")) {
			User u = user(s.trim());
			return u == null ? text(401, "unknown ticket") : json(200, account(u));
		}
		if (path.equals("/ws/user/auth-token-check"))
			return user(s.trim()) == null ? text(401, "invalid ticket") : text(200, "valid");
		if (path.matches("/ws/user/auth-logout/[^/]+"))
			return tickets.remove(p[3]) != null ? text(200, "logged out") : text(404, "unknown ticket");
		if (path.equals("/ws/user/authenticate")) {
			Map<String, String> f = form(s);
			User u = login(f.get("email"), f.get("password"));
			if (u == null)
				return text(401, "wrong email or password");
			String t = ticket(u);
			JsonObject o = new JsonObject();
			o.addProperty("userName", u.name);
			o.addProperty("firstName", u.firstName);
			o.addProperty("lastName", u.lastName);
			o.addProperty("jsessioncookie", t);
			o.addProperty("remembermecookie", t);
			return json(200, o).header("Set-Cookie", "CASTGC=" + t + "; Path=/");
		}

		// categories, announcement
		if (path.equals("/ws/category")) {
			JsonObject o = new JsonObject();
			o.add("category", GSON.toJsonTree(data.categories));
			return json(200, o);
		}
		if (path.equals("/ws/announcement"))
			return json(200, data.announcement);

		// recordings
		if (path.equals("/rest/v1/presentation") && m.equals("POST"))
			return publish(me, ex.getRequestHeaders().getFirst("Content-Type"), body);
		if (path.equals("/rest/v1/presentation") && m.equals("PUT"))
			return edit(me, GSON.fromJson(s, JsonObject.class));
		if (path.equals("/rest/v1/presentation/mine")) {
			if (me == null)
				return text(401, "log in first");
			List<Rec> l = own(me);
			return json(200, list(l, me)).header("X-Total-Elements", "" + l.size());
		}
		if (path.matches("/rest/v1/presentation/browse/[^/]+/\\d+/\\d+")) {
			List<Rec> l = inCategory(p[4]);
			return json(200, list(page(l, p[5], p[6]), me)).header("X-Total-Elements", "" + l.size());
		}
		if (path.equals("/ws/v3/presentation/browse")) {
			List<Rec> l = inCategory(q.get("categoryslug"));
			return json(200, wrap(list(page(l, q.get("pageno"), q.get("pagesize")), me))).header("X-Total-Elements", "" + l.size());
		}
		if (path.equals("/ws/v1/search"))
			return search(q.get("q"), q.get("pgNumber"), q.get("pgSize"));
		if (path.matches("/rest/v1/presentation/[^/]+")) {
			Rec r = recs.get(p[3]);
			if (m.equals("DELETE")) {
				if (r == null || r.removed)
					return text(404, "no such recording");
				if (!owns(me, r))
					return text(403, "not yours");
				r.removed = true;
				r.modificationTime = System.currentTimeMillis();
				return text(200, "deleted");
			}
			if (r == null || r.removed && !owns(me, r))
				return text(404, "no such recording");
			boolean key = r.accessToken != null && r.accessToken.equals(q.get("accessKey"));
			if (r.visibility.equals("PRIVATE") && !owns(me, r) && !key)
				return text(401, "access key needed");
			JsonObject o = presentation(r, owns(me, r) || key);
			o.addProperty("signedEventsFile", fileUrl(r, "events.json"));
			return json(200, o);
		}
		if (path.matches("/rest/v1/presentation/[^/]+/resources") && m.equals("POST")) {
			Rec r = recs.get(p[3]);
			if (r == null || r.removed)
				return text(404, "no such recording");
			JsonObject wanted = GSON.fromJson(s, JsonObject.class), urls = new JsonObject();
			for (String k : wanted.keySet()) {
				String name = wanted.get(k).getAsString();
				if (safeName(name) && new File(r.dir, name).isFile())
					urls.addProperty(k, fileUrl(r, name));
			}
			return json(200, urls);
		}
		if (path.matches("/files/[^/]+/[^/]+")) {
			Rec r = recs.get(p[1]);
			if (r == null || !safeName(p[2]) || !sign(r.uuid, p[2]).equals(q.get("sig")) || !new File(r.dir, p[2]).isFile())
				return text(404, "no such file");
			return new Reply(200, "application/octet-stream", Files.readAllBytes(new File(r.dir, p[2]).toPath()));
		}
		if (path.matches("/ws/v2/presentation/thumbnail/[^/]+/\\d+/\\d+/poster")) {
			Rec r = recs.get(p[4]);
			if (r == null || !new File(r.dir, "poster.png").isFile())
				return text(404, "no poster");
			// not image/png: java.net.URL.getContent() would then hand back an ImageProducer, not the stream the app reads
			return new Reply(200, "application/octet-stream", Files.readAllBytes(new File(r.dir, "poster.png").toPath()));
		}

		// playlists
		if (path.equals("/rest/v1/playlist/mine")) {
			if (me == null)
				return text(401, "log in first");
			JsonArray a = new JsonArray();
			for (JsonObject pl : playlists.values())
				if (ownerOf(pl) == me.id)
					a.add(playlistOut(pl, me));
			return json(200, a);
		}
		if (path.equals("/rest/v1/playlist") && (m.equals("POST") || m.equals("PUT"))) {
			if (me == null)
				return text(401, "log in first");
			JsonObject b = GSON.fromJson(s, JsonObject.class);
			JsonArray items = items(b.getAsJsonArray("items"));
			long now = System.currentTimeMillis();
			JsonObject pl;
			if (m.equals("POST")) {
				pl = b;
				pl.addProperty("id", nextId++);
				pl.addProperty("uuid", UUID.randomUUID().toString());
				pl.add("creator", creator(me));
				pl.addProperty("createTime", now);
				pl.addProperty("version", 0);
				playlists.put(str(pl, "uuid"), pl);
			} else {
				pl = playlists.get(str(b, "uuid"));
				if (pl == null)
					return text(404, "no such playlist");
				if (ownerOf(pl) != me.id)
					return text(403, "not yours");
				for (String k : b.keySet())
					if (!Set.of("id", "uuid", "creator", "createTime", "version").contains(k))
						pl.add(k, b.get(k));
				pl.addProperty("version", pl.get("version").getAsInt() + 1);
			}
			pl.add("items", items);
			pl.addProperty("modificationTime", now);
			return json(200, playlistOut(pl, me));
		}
		if (path.matches("/rest/v1/playlist/[^/]+")) {
			JsonObject pl = playlists.get(p[3]);
			if (pl == null)
				return text(404, "no such playlist");
			boolean mine = me != null && ownerOf(pl) == me.id;
			if (m.equals("DELETE")) {
				if (!mine)
					return text(403, "not yours");
				playlists.remove(p[3]);
				return text(200, "deleted");
			}
			if ("PRIVATE".equals(str(pl, "visibility")) && !mine)
				return text(401, "private playlist");
			return json(200, playlistOut(pl, me));
		}

		// subscriptions: a billing record; this stand-in has none and makes none
		if (path.equals("/rest/v1/subscription"))
			return me == null ? text(401, "log in first") : text(404, "no subscription");
		if (path.equals("/rest/v1/subscription/google"))
			return text(403, "subscriptions cannot be made here");

		// video conversions
		if (path.matches("/rest/v2/converter/[^/]+")) {
			if (me == null)
				return json(401, status("UNAUTHORIZED"));
			Rec r = recs.get(p[3]);
			if (r == null || r.removed)
				return text(404, "no such recording");
			List<JsonObject> l = conversions.computeIfAbsent(r.uuid, k -> new ArrayList<>());
			if (m.equals("GET")) {
				for (JsonObject c : l) { // the renderer stand-in finishes each request by the next status query
					c.addProperty("status", "FINISHED");
					c.addProperty("signedUrl", "https://media.example/videos/" + r.uuid + "/" + str(c, "videoQuality") + ".mp4?sig="
							+ sign(r.uuid, str(c, "videoQuality") + ".mp4"));
					if (c.has("youtubeStatus")) {
						c.addProperty("youtubeStatus", "FINISHED");
						c.addProperty("youtubeId", sign(r.uuid, "youtube").substring(0, 11));
					}
				}
				JsonObject o = new JsonObject();
				o.add("conversions", GSON.toJsonTree(l));
				o.addProperty("email", me.youtubeAccount);
				o.addProperty("ownerName", (me.firstName + " " + me.lastName).trim());
				o.addProperty("refreshTokenValid", me.youtubeAccount != null);
				return json(200, o);
			}
			String quality = q.get("quality");
			if (!QUALITIES.contains(quality))
				return text(400, "unknown quality");
			boolean youtube = "true".equals(q.get("is_youtube_upload"));
			if (youtube) {
				String code = ex.getRequestHeaders().getFirst("Google-Auth-Code");
				if (code != null && code.startsWith("token-for:"))
					me.youtubeAccount = code.substring("token-for:".length());
				else if (code != null || "true".equals(q.get("youtube_use_new_auth_code")) || me.youtubeAccount == null)
					return json(401, status("UNAUTHORIZED"));
			}
			JsonObject c = l.stream().filter(x -> quality.equals(str(x, "videoQuality"))).findFirst().orElse(null);
			if (c == null) {
				c = new JsonObject();
				c.addProperty("uuid", r.uuid);
				c.addProperty("title", r.title);
				c.addProperty("videoQuality", quality);
				c.addProperty("status", "IN_QUEUE");
				l.add(c);
			}
			if (youtube)
				c.addProperty("youtubeStatus", "IN_YOUTUBE_UPLOAD_QUEUE");
			JsonObject o = status("Accepted");
			o.add("entity", c);
			return json(202, o);
		}

		if (path.matches("/videos/[^/]+/\\w+\\.mp4")) { // the placeholder of a finished video: no video is made
			boolean finished = conversions.getOrDefault(p[1], List.of()).stream()
					.anyMatch(c -> p[2].equals(str(c, "videoQuality") + ".mp4") && "FINISHED".equals(str(c, "status")));
			if (!finished || !sign(p[1], p[2]).equals(q.get("sig")))
				return text(404, "no such video");
			return new Reply(200, "application/octet-stream", ("placeholder for " + p[2] + " of " + p[1] + ": the stub server makes no video\n")
					.getBytes(StandardCharsets.UTF_8));
		}

		if (path.equals("/stub/reset") && m.equals("POST")) {
			load();
			return text(200, "reset");
		}
		return text(404, "no such endpoint");
	}

	// ---- users and tickets

	private User user(String token) {
		if (token == null)
			return null;
		if (token.startsWith("GOOG-token-for:")) {
			String account = token.substring("GOOG-token-for:".length());
			for (User u : data.users)
				if (account.equalsIgnoreCase(u.email))
					return u;
			User u = new User();
			u.id = nextId++;
			u.name = u.email = account;
			u.firstName = account.replaceAll("@.*", "");
			u.lastName = "";
			data.users.add(u);
			return u;
		}
		return tickets.get(token);
	}

	private User login(String nameOrEmail, String password) {
		for (User u : data.users)
			if (u.password != null && u.password.equals(password) && (u.name.equals(nameOrEmail) || u.email.equalsIgnoreCase(nameOrEmail)))
				return u;
		return null;
	}

	private String ticket(User u) {
		String t = "TGT-" + token() + token();
		tickets.put(t, u);
		return t;
	}

	private Reply ssoLogin(Map<String, String> f) {
		User u = login(f.get("username"), f.get("password"));
		if (u == null)
			return html(401, loginForm("<p>Wrong name or password.</p>"));
		return html(200, "<p>Logged in as " + u.name + ".</p>").header("Set-Cookie", "CASTGC=" + ticket(u) + "; Path=/");
	}

	private static String loginForm(String message) {
		return "<html><body><h1>Log in</h1>" + message + "<form method=\"post\" action=\"/login\">"
				+ "<input name=\"username\"> <input type=\"password\" name=\"password\"> <button>Log in</button></form></body></html>";
	}

	private static JsonObject account(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("email", u.email);
		o.addProperty("firstName", u.firstName);
		o.addProperty("lastName", u.lastName);
		o.addProperty("id", String.valueOf(u.id));
		return o;
	}

	private static JsonObject creator(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("firstName", u.firstName);
		o.addProperty("lastName", u.lastName);
		o.addProperty("email", u.email);
		return o;
	}

	// ---- recordings

	private Reply publish(User me, String contentType, byte[] body) throws IOException {
		if (me == null)
			return text(401, "log in first");
		Rec r = new Rec();
		r.uuid = UUID.randomUUID().toString();
		r.dir = new File(uploads, r.uuid);
		r.dir.mkdirs();
		for (Part part : multipart(body, contentType)) {
			if (part.filename == null)
				r.fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
			else
				Files.write(new File(r.dir, new File(part.filename).getName()).toPath(), part.data);
		}
		Map<String, String> f = r.fields;
		if (!new File(r.dir, "events.json").isFile() || !new File(r.dir, "audio.m4a").isFile() || f.get("presentationTitle") == null
				|| category(f.get("categoryslug")) == null || !VISIBILITIES.contains(f.get("visibility")))
			return text(400, "a part is missing or wrong");
		r.title = f.get("presentationTitle");
		r.description = f.get("description");
		r.duration = Long.parseLong(f.get("duration"));
		r.width = Integer.parseInt(f.get("width"));
		r.height = Integer.parseInt(f.get("height"));
		r.visibility = f.get("visibility");
		r.categorySlug = f.get("categoryslug");
		r.accessToken = accessToken(r.visibility, f.get("accessToken"));
		r.creatorId = me.id;
		r.createTime = r.modificationTime = System.currentTimeMillis();
		r.id = nextId++;
		recs.put(r.uuid, r);
		JsonObject o = new JsonObject();
		o.addProperty("uuid", r.uuid);
		if (r.accessToken != null)
			o.addProperty("accessToken", r.accessToken);
		return json(200, o);
	}

	private Reply edit(User me, JsonObject b) {
		Rec r = recs.get(str(b, "uuid"));
		if (r == null || r.removed)
			return text(404, "no such recording");
		if (!owns(me, r))
			return text(403, "not yours");
		String visibility = str(b, "visibility");
		JsonArray cats = b.getAsJsonArray("categories");
		String slug = cats == null || cats.size() == 0 ? r.categorySlug : str(cats.get(0).getAsJsonObject(), "slug");
		if (!VISIBILITIES.contains(visibility) || category(slug) == null)
			return text(400, "wrong visibility or category");
		r.title = str(b, "title");
		r.description = str(b, "description");
		r.visibility = visibility;
		r.categorySlug = slug;
		r.accessToken = accessToken(visibility, str(b, "accessToken"));
		r.modificationTime = System.currentTimeMillis();
		return json(200, presentation(r, true));
	}

	/** A private recording keeps the key it is given, or gets a fresh one; the others have none. */
	private String accessToken(String visibility, String given) {
		if (!visibility.equals("PRIVATE"))
			return null;
		return given == null || given.trim().isEmpty() ? token() : given;
	}

	private Reply search(String text, String pageNo, String size) {
		List<String> words = Arrays.stream((text == null ? "" : text).toLowerCase().split("[\\s\\p{Punct}]+"))
				.filter(w -> !w.isEmpty()).collect(Collectors.toList());
		Map<Rec, Long> score = new HashMap<>();
		for (Rec r : publicRecs()) {
			String hay = (r.title + " " + r.description).toLowerCase();
			long n = words.stream().filter(hay::contains).count();
			if (n > 0)
				score.put(r, n);
		}
		List<Rec> hits = publicRecs().stream().filter(score::containsKey).collect(Collectors.toList());
		hits.sort(Comparator.comparing((Rec r) -> score.get(r)).reversed());
		JsonArray a = new JsonArray();
		for (Rec r : page(hits, pageNo, size)) {
			User u = userById(r.creatorId);
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(r.id));
			o.addProperty("uuid", r.uuid);
			o.addProperty("title", r.title);
			o.addProperty("description", r.description);
			o.addProperty("duration", r.duration);
			o.addProperty("width", r.width);
			o.addProperty("height", r.height);
			o.addProperty("visibility", r.visibility);
			o.addProperty("ownerName", u == null ? null : (u.firstName + " " + u.lastName).trim());
			o.addProperty("createTime", r.createTime);
			a.add(o);
		}
		return json(200, a).header("X-Total-Elements", "" + hits.size());
	}

	private JsonObject presentation(Rec r, boolean withKey) {
		JsonObject o = new JsonObject();
		o.addProperty("id", r.id);
		o.addProperty("uuid", r.uuid);
		o.addProperty("title", r.title);
		o.addProperty("description", r.description);
		o.addProperty("duration", r.duration);
		o.addProperty("width", r.width);
		o.addProperty("height", r.height);
		o.addProperty("visibility", r.visibility);
		if (withKey && r.accessToken != null)
			o.addProperty("accessToken", r.accessToken);
		JsonArray cats = new JsonArray();
		if (category(r.categorySlug) != null)
			cats.add(category(r.categorySlug));
		o.add("categories", cats);
		User u = userById(r.creatorId);
		if (u != null) {
			o.add("creator", creator(u));
			o.addProperty("lanvevanUserName", u.name);
		}
		o.addProperty("createTime", r.createTime);
		o.addProperty("modificationTime", r.modificationTime);
		o.addProperty("removed", r.removed);
		return o;
	}

	private JsonArray list(List<Rec> l, User viewer) {
		JsonArray a = new JsonArray();
		for (Rec r : l)
			a.add(presentation(r, owns(viewer, r)));
		return a;
	}

	private static JsonObject wrap(JsonArray a) {
		JsonObject o = new JsonObject();
		o.add("presentationv2", a);
		return o;
	}

	/** Pages count from 0, as the app's trackers do. */
	private static List<Rec> page(List<Rec> l, String pageNo, String size) {
		int n = Integer.parseInt(size), from = Integer.parseInt(pageNo) * n;
		return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + n));
	}

	private List<Rec> publicRecs() {
		return recs.values().stream().filter(r -> !r.removed && r.visibility.equals("PUBLIC"))
				.sorted(Comparator.comparingLong((Rec r) -> r.id).reversed()).collect(Collectors.toList());
	}

	private List<Rec> inCategory(String slug) {
		return publicRecs().stream().filter(r -> r.categorySlug.equals(slug)).collect(Collectors.toList());
	}

	private List<Rec> own(User u) {
		return recs.values().stream().filter(r -> r.creatorId == u.id)
				.sorted(Comparator.comparingLong((Rec r) -> r.id).reversed()).collect(Collectors.toList());
	}

	private static boolean owns(User u, Rec r) {
		return u != null && r.creatorId == u.id;
	}

	private User userById(long id) {
		return data.users.stream().filter(u -> u.id == id).findFirst().orElse(null);
	}

	private JsonObject category(String slug) {
		return data.categories.stream().filter(c -> str(c, "slug").equals(slug)).findFirst().orElse(null);
	}

	/** Where a stored file downloads: signed, so only the server's own links work. */
	private String fileUrl(Rec r, String name) throws IOException {
		return "https://media.example/files/" + r.uuid + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "?sig=" + sign(r.uuid, name);
	}

	private String sign(String uuid, String name) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((secret + "/" + uuid + "/" + name).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 12; i++)
				sb.append(String.format("%02x", d[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean safeName(String name) {
		return name.matches("[^/\\\\]+") && !name.startsWith(".");
	}

	// ---- playlists

	/** Items keep only their recording's uuid; answers fill in the recording as it is now. */
	private JsonArray items(JsonArray in) {
		JsonArray out = new JsonArray();
		if (in != null)
			for (JsonElement e : in) {
				JsonObject item = e.getAsJsonObject().deepCopy();
				Rec r = item.has("presentation") ? recs.get(str(item.getAsJsonObject("presentation"), "uuid")) : null;
				if (r == null)
					throw new IllegalArgumentException("no such recording in the playlist");
				JsonObject ref = new JsonObject();
				ref.addProperty("uuid", r.uuid);
				item.add("presentation", ref);
				if (str(item, "id") == null)
					item.addProperty("id", nextId++);
				out.add(item);
			}
		return out;
	}

	private JsonObject playlistOut(JsonObject pl, User viewer) {
		JsonObject o = pl.deepCopy();
		JsonArray items = new JsonArray();
		for (JsonElement e : pl.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject().deepCopy();
			Rec r = recs.get(str(item.getAsJsonObject("presentation"), "uuid"));
			if (r.removed)
				continue;
			item.add("presentation", presentation(r, owns(viewer, r)));
			items.add(item);
		}
		o.add("items", items);
		return o;
	}

	private static long ownerOf(JsonObject pl) {
		return pl.getAsJsonObject("creator").get("id").getAsLong();
	}

	// ---- helpers

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static JsonObject status(String status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return o;
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	static List<Part> multipart(byte[] b, String contentType) {
		byte[] delimiter = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int at = indexOf(b, delimiter, 0);
		while (at >= 0 && b[at + delimiter.length] != '-') {
			int start = at + delimiter.length + 2, next = indexOf(b, delimiter, start), headersEnd = indexOf(b, blank, start);
			if (next < 0 || headersEnd < 0)
				break;
			String headers = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
			Part part = new Part();
			part.name = attribute(headers, "name");
			part.filename = attribute(headers, "filename");
			part.data = Arrays.copyOfRange(b, headersEnd + 4, next - 2);
			parts.add(part);
			at = next;
		}
		return parts;
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Reply json(int code, Object o) {
		return new Reply(code, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(int code, String s) {
		return new Reply(code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply html(int code, String s) {
		return new Reply(code, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}
}
