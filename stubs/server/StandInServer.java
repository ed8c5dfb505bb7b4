// Stand-in, on localhost, for three outside servers the app talks to:
//  - the update (CI) server of CIServiceHelper (device reports, newest version, apk download) under /ci,
//  - the game server's platform token check of LoginPlatformForWX under /game,
//  - the data-collection server of GspDcAgent (batched events in request headers) under /dc.
// Run: java stubs/server/StandInServer.java PORT ROOT   (ROOT holds projects/P/V/P.apk for the CI part)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Every route is answered from this one class, and its whole state is the two in-memory lists,
 * which hold what was posted since start and are lost when the process ends.
 */
public class StandInServer {
    /**
     * Device-report queries, in arrival order; it is read and written only inside synchronized
     * (reports), because exchanges run on several pool threads.
     */
    private static final List<String> reports = new ArrayList<>();
    /**
     * The JSON text of each collected event object; like reports, it is only touched while holding
     * its own lock.
     */
    private static final List<String> events = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    /**
     * Set once in main, before the server starts, so handler threads only read it.
     */
    private static Path root;

    public static void main(String[] args) throws IOException {
        // Without a port argument, main fails here, before any socket is opened.
        int port = Integer.parseInt(args[0]);
        root = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context catches every path, so all routing happens in handle.
        server.createContext("/", StandInServer::handle);
        // Up to four exchanges run at once, which is why log and both lists are synchronized.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        log("listening on port " + port + ", root " + root);
    }

    /**
     * Synchronized so that lines from parallel exchanges are not interleaved.
     */
    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // Path and query are matched raw, still percent-encoded; only params decodes them.
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            log(method + " " + path + (query == null ? "" : "?" + query));
            // Any path containing ".." is refused before routing, so no route below sees one.
            if (path.contains("..")) {
                send(ex, 400, "text/plain", "bad path");
            } else if (method.equals("GET") && path.equals("/ci/create_udid.php")) {
                // A report without a query is stored as an empty string, so the count of lines
                // still matches the count of reports.
                synchronized (reports) { reports.add(query == null ? "" : query); }
                log("ci: device report " + query);
                send(ex, 200, "text/plain", "ok");
            } else if (method.equals("GET") && path.equals("/ci/reports")) {
                // The body is built and sent under the lock; with no reports yet, the body is
                // empty.
                synchronized (reports) { send(ex, 200, "text/plain", join(reports, "\n", "")); }
            } else if (method.equals("GET") && path.equals("/ci/latestversion_session.php")) {
                String latest = latestVersion(params(query).get("project"));
                log("ci: latest version " + latest);
                send(ex, 200, "text/plain", latest);
            } else if (method.equals("GET") && path.startsWith("/ci/projects/")) {
                // For example, /ci/projects/game/1.2/game.apk becomes ["game", "1.2", "game.apk"].
                serveApk(ex, path.substring("/ci/projects/".length()).split("/"));
            } else if (method.equals("GET") && path.equals("/game/platformTokenVerify")) {
                send(ex, 200, "application/json", tokenVerify(params(query).get("token")));
            } else if (method.equals("POST") && path.equals("/dc")) {
                collect(ex);
            } else if (method.equals("GET") && path.equals("/dc/events")) {
                // Events are joined into one JSON array; with none, the body is "[]".
                synchronized (events) { send(ex, 200, "application/json", "[" + join(events, ",", "") + "]"); }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            // Any failure in a route is answered with 500 and the exception text.
            log("error: " + e);
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            // Every exchange is closed here, whichever branch ran or failed.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // HttpServer reads a length of -1 as "no body", whereas 0 would mean a chunked body, so an
        // empty body has to be mapped to -1.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
    }

    private static String join(List<String> items, String sep, String empty) {
        return items.isEmpty() ? empty : String.join(sep, items);
    }

    /**
     * Splits on & and the first =; "a=1&b" gives {a=1, b=""}. A repeated key keeps its last value,
     * and decoding turns + into a space.
     */
    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- CI server ----
    private static String latestVersion(String project) throws IOException {
        // An unsafe or missing project name gives "", the same answer as a project with no
        // versions.
        if (project == null || project.isEmpty() || project.contains("/") || project.contains("..")) return "";
        Path dir = root.resolve("projects").resolve(project);
        if (!Files.isDirectory(dir)) return "";
        try (Stream<Path> list = Files.list(dir)) {
            // Only subfolder names count as versions; loose files are ignored, and the largest
            // name by compareVersions wins.
            return list.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .max(StandInServer::compareVersions).orElse("");
        }
    }

    /**
     * Compares dot-separated parts from the left. Two parts of at most 18 digits, which always fit
     * a long, compare as numbers; any other pair compares as text. A missing part counts as "0".
     * So "1.10" > "1.9", "1.2" equals "1.2.0", and "1.2a" > "1.10", because the text "2a" sorts
     * after "10".
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            int c = x.matches("\\d{1,18}") && y.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    private static void serveApk(HttpExchange ex, String[] parts) throws IOException {
        // parts = P, V, P.apk
        Path file = parts.length == 3 && parts[2].equals(parts[0] + ".apk")
                ? root.resolve("projects").resolve(parts[0]).resolve(parts[1]).resolve(parts[2]) : null;
        // The file must be named after the project, e.g. game/1.2/game.apk; anything else is 404.
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        // The exact size is sent first, then the file is streamed unchanged.
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream os = ex.getResponseBody()) { Files.copy(file, os); }
        log("ci: served " + file);
    }

    // ---- game server: platform token check ----
    private static String tokenVerify(String code) throws Exception {
        // An empty or missing code gives an error JSON with status 200, not an HTTP error.
        if (code == null || code.isEmpty()) {
            log("game: token check refused, empty code");
            return "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
        }
        // The salt makes every check return new tokens, while the open id depends only on the
        // code, so the same code always maps to the same user.
        String salt = System.nanoTime() + ":" + random.nextLong();
        // "o" followed by the first 27 hex digits of the hash, 28 characters in all.
        String openId = "o" + sha256(code).substring(0, 27);
        String body = "{\"openid\":\"" + openId + "\",\"access_token\":\"" + sha256("access:" + code + ":" + salt)
                + "\",\"refresh_token\":\"" + sha256("refresh:" + code + ":" + salt) + "\",\"expires_in\":7200}";
        log("game: token check for code " + code + " -> " + openId);
        return body;
    }

    private static String sha256(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so 64 characters for SHA-256.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- data-collection server ----
    private static void collect(HttpExchange ex) throws IOException {
        // The body is read and dropped; the batch travels only in the headers.
        ex.getRequestBody().readAllBytes();
        String key = ex.getRequestHeaders().getFirst("_uniq_key");
        String batch = ex.getRequestHeaders().getFirst("_batch_value");
        if (key == null || key.isEmpty()) {
            log("dc: refused, no _uniq_key");
            send(ex, 400, "text/plain", "missing _uniq_key");
            return;
        }
        // A missing header and a malformed array are treated alike, both answered with 400.
        List<String> objects = batch == null ? null : splitArray(URLDecoder.decode(batch, StandardCharsets.UTF_8));
        if (objects == null) {
            log("dc: refused, bad _batch_value");
            send(ex, 400, "text/plain", "bad _batch_value");
            return;
        }
        // A whole batch is appended under one lock, so batches from parallel requests never
        // interleave.
        synchronized (events) {
            for (String o : objects) {
                events.add(o);
                log("dc: event for " + key + " " + o);
            }
        }
        send(ex, 200, "application/json", "{\"ret\":0,\"count\":" + objects.size() + "}");
    }

    /** Splits a JSON array of flat objects into the objects' texts; null when it is not such an array. */
    static List<String> splitArray(String json) {
        String s = json.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) return null;
        List<String> out = new ArrayList<>();
        // start is the index of the open object's '{', or -1 between objects; expectValue is true
        // at the beginning and after each comma, which is exactly when a '{' may begin.
        int start = -1;
        boolean inString = false, escape = false, expectValue = true;
        // The scan skips the outer brackets.
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            // Inside an object, quotes and escapes are tracked so that braces within strings
            // neither end the object nor count as nesting.
            if (start >= 0) {
                if (escape) escape = false;
                else if (inString) { if (c == '\\') escape = true; else if (c == '"') inString = false; }
                else if (c == '"') inString = true;
                else if (c == '{' || c == '[') return null; // only flat objects
                else if (c == '}') { out.add(s.substring(start, i + 1)); start = -1; expectValue = false; }
            } else if (Character.isWhitespace(c)) {
                // skip
            } else if (c == '{' && expectValue) {
                start = i;
            } else if (c == ',' && !expectValue) {
                expectValue = true;
            } else {
                return null;
            }
        }
        // Rejects an unclosed object or a trailing comma: "[{},]" is null, "[{}]" gives ["{}"],
        // and "[]" gives an empty list.
        if (start >= 0 || (expectValue && !out.isEmpty())) return null;
        return out;
    }
}
