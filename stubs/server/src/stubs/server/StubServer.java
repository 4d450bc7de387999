/*
 * Stand-in of the company's backend server, for tests and local runs; it is not the real server.
 * It serves the endpoints the app calls (method and path as the app writes them, JSON as the app's
 * own models read and write it), keeps its data in memory seeded from stubs/server/data.json, and
 * computes every answer from that data. Besides the app's endpoints it has three small ones for the
 * sign-in stand-in (/stub/auth/sign_in, /stub/auth/verify_totp, /stub/users/{email}) and a file
 * store (/stub/storage/{key}) that upload URLs and the storage stand-in point at.
 * Run on its own: java stubs.server.StubServer [port (default 8080)] [data file]
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class StubServer {
    static final ObjectMapper JSON = new ObjectMapper();

    /** One request as the server received it (body gunzipped; binary bodies summarised). */
    public record Recorded(String method, String uri, Map<String, String> headers, String body, boolean gzipped) {
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    /** An answer other than 200 JSON; thrown to end a request early. */
    static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String contentType; final byte[] body;
        Reply(int status, String contentType, byte[] body) { super(null, null, false, false); this.status = status; this.contentType = contentType; this.body = body; }
        static Reply json(int status, JsonNode node) { return new Reply(status, "application/json", node.toString().getBytes(StandardCharsets.UTF_8)); }
        static Reply error(int status, String field, String message) {
            ObjectNode o = JSON.createObjectNode();
            o.putArray(field).add(message);
            return json(status, o);
        }
        static Reply detail(int status, String message) { return json(status, JSON.createObjectNode().put("detail", message)); }
    }

    /** A request being handled: its parts, its parsed JSON body and, after auth, its user. */
    static final class Req {
        String method, path; Map<String, String> query = new LinkedHashMap<>(), headers = new LinkedHashMap<>();
        byte[] body; JsonNode json; ObjectNode user;
        JsonNode json() {
            if (json == null) {
                if (body.length == 0) throw Reply.error(400, "non_field_errors", "No data provided.");
                try { json = JSON.readTree(body); } catch (IOException e) { json = null; }
                if (json == null || !json.isObject()) throw Reply.error(400, "non_field_errors", "JSON parse error: the body is not a JSON object.");
            }
            return json;
        }
    }

    private interface Handler { Object handle(Req r, Matcher m) throws Exception; }
    private record Route(String methods, Pattern path, boolean auth, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final List<Recorded> recorded = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final ExecutorService pool;
    private final StubStore store;

    private StubServer(int port, Path dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new StubStore((ObjectNode) JSON.readTree(Files.readAllBytes(dataFile)), this::baseUrl);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        defineRoutes();
    }

    public static StubServer start(int port) throws IOException { return start(port, defaultDataFile()); }

    public static StubServer start(int port, Path dataFile) throws IOException {
        StubServer s = new StubServer(port, dataFile);
        s.http.start();
        return s;
    }

    /** The data file: system property stub.server.data, else stubs/server/data.json below the working directory or a parent. */
    static Path defaultDataFile() {
        String p = System.getProperty("stub.server.data");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path f = d.resolve("stubs/server/data.json");
            if (Files.isRegularFile(f)) return f;
        }
        throw new IllegalStateException("stubs/server/data.json not found; set -Dstub.server.data");
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Requests received so far, oldest first (at most the last 500). */
    public List<Recorded> requests() { synchronized (recorded) { return new ArrayList<>(recorded); } }

    public void clearRequests() { recorded.clear(); }

    /** A copy of the server's current data (tenants, users, feedbacks, FCM tokens, files, ...). */
    public JsonNode data() { synchronized (store) { return store.snapshot(); } }

    // ---------------------------------------------------------------- minimum app version

    /**
     * Sets a tenant's minimum Android version number and the end of its grace period (ISO date, or null for none),
     * as the company's staff change them on the real server; the compliance and /sync/ answers follow them.
     */
    public void setMinVersion(String slug, int androidNumber, String gracePeriodEndDate) {
        synchronized (store) { store.setMinVersion(slug, androidNumber, gracePeriodEndDate); }
    }

    // ---- sync: what the company's staff change on the server meanwhile, for tests
    /** Changes the server's data under its lock (a subscription renewed or ended, a new minimum app version). */
    public void edit(java.util.function.Consumer<ObjectNode> change) { synchronized (store) { store.edit(change); } }

    private volatile Pattern heldPath;
    private volatile java.util.concurrent.CountDownLatch heldUntil = new java.util.concurrent.CountDownLatch(0);

    /** Puts a file in the file store, as the company's staff upload one (a measurement meta's picture). */
    public void putFile(String key, byte[] bytes, String contentType) { synchronized (store) { store.putFile(key, bytes, contentType); } }

    /** A slow network: requests whose path matches regex are answered only after release() (or 60 s). */
    public void holdRequests(String regex) { heldUntil = new java.util.concurrent.CountDownLatch(1); heldPath = Pattern.compile(regex); }

    /** Answers the held requests. */
    public void release() { heldPath = null; heldUntil.countDown(); }

    /** Whether a request to a held path has arrived and waits for its answer. */
    public boolean isHolding() { return waiting.get() > 0; }

    private final java.util.concurrent.atomic.AtomicInteger waiting = new java.util.concurrent.atomic.AtomicInteger();

    private void holdIfAsked(String path) throws InterruptedException {
        Pattern held = heldPath;
        if (held == null || !held.matcher(path).matches()) return;
        waiting.incrementAndGet();
        try { heldUntil.await(60, java.util.concurrent.TimeUnit.SECONDS); } finally { waiting.decrementAndGet(); }
    }
    // ---- end sync

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Stub server listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routes

    private void route(String methods, String regex, boolean auth, Handler h) { routes.add(new Route(methods, Pattern.compile(regex), auth, h)); }

    private void defineRoutes() {
        String sync = "/api/t/([^/]+)/v1/sync/";
        route("POST", "/api/tenants/list_by_email/", false, (r, m) -> store.tenantsByEmail(r.json()));
        route("GET", "/api/v1/tenants/data_entry/", true, (r, m) -> store.dataEntryTenants(r.user));
        route("PATCH", "/api/v2/tenants/([^/]+)/", true, (r, m) -> store.syncTenant(tenant(r, m), r.user, r.body.length == 0 ? null : r.json()));
        route("GET", "/api/v2/tenants/([^/]+)/trials/", true, (r, m) -> store.trialIndex(tenant(r, m)));
        route("POST", "/api/v2/tenants/([^/]+)/trials/([^/]+)/sync/", true, (r, m) -> store.syncTrial(tenant(r, m), r.user, m.group(2), r.json()));
        route("GET", "/api/v2/tenants/([^/]+)/devices/([^/]+)/", true, (r, m) -> store.device(tenant(r, m), m.group(2)));
        route("GET", "/api/v2/tenants/([^/]+)/devices/([^/]+)/compliance/", true,
                (r, m) -> store.compliance(tenant(r, m), m.group(2), r.query.get("version_number")));
        route("POST", "/api/v2/tenants/([^/]+)/fcm_tokens/", true, (r, m) -> {
            throw Reply.json(201, store.registerFcmToken(tenant(r, m), r.user, r.json()));
        });
        route("POST", sync, true, (r, m) -> store.syncData(tenant(r, m), r.user, r.json(), !"false".equals(r.query.get("sync_back"))));
        route("POST", sync + "has_changed_trials/", true, (r, m) -> store.hasChangedTrials(tenant(r, m), r.json()));
        route("POST", sync + "upload_url/", true, (r, m) -> store.uploadUrl(tenant(r, m), r.json(), false));
        route("POST", sync + "upload_measurement_url/", true, (r, m) -> store.uploadUrl(tenant(r, m), r.json(), true));
        route("POST", sync + "confirm_file_uploaded/", true, (r, m) -> store.confirmUpload(tenant(r, m), r.json(), false));
        route("POST", sync + "confirm_measurement_file_uploaded/", true, (r, m) -> store.confirmUpload(tenant(r, m), r.json(), true));
        route("POST", sync + "confirm_finished_file_upload/", true, (r, m) -> store.confirmFinished(tenant(r, m), r.user, r.json()));
        route("POST", sync + "confirm_database_uploaded/", true, (r, m) -> store.confirmDatabaseUploaded(tenant(r, m), r.json()));
        route("GET", "/api/t/([^/]+)/v1/trial_documents/([^/]+)/download/", true, (r, m) -> store.trialDocument(tenant(r, m), m.group(2)));
        // The sign-in stand-in's calls.
        route("POST", "/stub/auth/sign_in", false, (r, m) -> store.signIn(r.json()));
        route("POST", "/stub/auth/verify_totp", false, (r, m) -> store.verifyTotp(r.json()));
        route("GET", "/stub/users/([^/]+)", false, (r, m) -> store.userRecord(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)));
        // File store: signed upload URLs, the storage stand-in and file downloads.
        route("GET", "/stub/storage/(.+)", false, (r, m) -> store.readFile(m.group(1)));
        route("PUT POST", "/stub/storage/(.+)", false, (r, m) -> store.writeFile(m.group(1), r.query.get("upload_token"),
                store.userForToken(r.headers.get("authorization")), r.headers.get("content-type"), r.body));
    }

    /** The tenant named in the path, after the membership check; every /sync/ call also gets the expiry and version checks. */
    private ObjectNode tenant(Req r, Matcher m) {
        ObjectNode t = store.tenantFor(r.user, URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
        if (r.path.contains("/sync/")) store.checkSyncAllowed(t, r.json());
        return t;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        Req r = new Req();
        Reply reply;
        boolean gzipped = false;
        try {
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
            gzipped = "gzip".equalsIgnoreCase(r.headers.getOrDefault("content-encoding", "").trim());
            r.body = raw;
            if (gzipped && raw.length > 0) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) { r.body = in.readAllBytes(); }
                catch (IOException e) { r.body = new byte[0]; record(r, gzipped); throw Reply.error(400, "non_field_errors", "Content-Encoding is gzip but the body is not gzip data."); }
            }
            record(r, gzipped);
            holdIfAsked(r.path);
            reply = dispatch(r);
        } catch (Reply e) {
            reply = e;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.detail(500, "Server error: " + e);
        }
        byte[] body = reply.body;
        String accept = r.headers.getOrDefault("accept-encoding", "");
        if (body.length > 0 && accept.toLowerCase(Locale.ROOT).contains("gzip") && reply.contentType.startsWith("application/json")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(body); }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private void record(Req r, boolean gzipped) {
        String ct = r.headers.getOrDefault("content-type", "");
        String body = ct.isEmpty() || ct.contains("json") || ct.startsWith("text/")
                ? new String(r.body, StandardCharsets.UTF_8) : "<" + r.body.length + " bytes " + ct + ">";
        String uri = r.path + (r.query.isEmpty() ? "" : "?" + String.join("&", r.query.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList()));
        synchronized (recorded) {
            recorded.add(new Recorded(r.method, uri, Collections.unmodifiableMap(new LinkedHashMap<>(r.headers)), body, gzipped));
            if (recorded.size() > 500) recorded.remove(0);
        }
    }

    private Reply dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.methods.contains(r.method)) continue;
            synchronized (store) {
                if (route.auth) {
                    String token = r.headers.get("authorization");
                    if (token == null || token.isBlank()) throw Reply.detail(401, "Authentication credentials were not provided.");
                    r.user = store.userForToken(token);
                    if (r.user == null) throw Reply.detail(401, "Invalid or expired ID token.");
                }
                Object result = route.handler.handle(r, m);
                if (result instanceof Reply rep) return rep;
                return Reply.json(200, (JsonNode) result);
            }
        }
        throw pathKnown ? Reply.detail(405, "Method \"" + r.method + "\" not allowed.") : Reply.detail(404, "Not found.");
    }

    // ---------------------------------------------------------------- TOTP (RFC 6238, HMAC-SHA1, 30 s, 6 digits)

    static boolean totpMatches(String base32Secret, String code, long epochSeconds) {
        if (code == null || !code.trim().matches("\\d{6}")) return false;
        byte[] key = base32(base32Secret);
        for (long step = -1; step <= 1; step++) // one step of clock drift either way
            if (totp(key, epochSeconds / 30 + step).equals(code.trim())) return true;
        return false;
    }

    static String totp(byte[] key, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", binary % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] base32(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : s.toUpperCase(Locale.ROOT).replaceAll("[\\s=-]", "").toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("Not base32: " + c);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) { out.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
        }
        return out.toByteArray();
    }
}
