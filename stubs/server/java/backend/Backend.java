// Stand-in for the app's backend server: HTTP server, routing, request parsing and the log.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

    /** A route: gets the parsed request, returns a JsonElement, a Raw answer or null (404). */
    public interface H { Object run(Req q) throws Exception; }

    /** A non-JSON answer (HTML page, file). */
    public static final class Raw {
        final int status; final String type; final byte[] body;
        /** Extra response headers (the OSS store's ETag, Last-Modified, request id). */
        final Map<String, String> headers = new LinkedHashMap<>();
        Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Raw html(String html) { return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }
    }

    /** An uploaded multipart file part. */
    public static final class Part {
        public final String field, fileName; public final byte[] data;
        Part(String field, String fileName, byte[] data) { this.field = field; this.fileName = fileName; this.data = data; }
    }

    /** One parsed request. */
    public static final class Req {
        public final String method, path; public final Headers headers; public final byte[] body;
        public final Map<String, String> p = new HashMap<>();
        public final List<Part> files = new ArrayList<>();
        public List<String> args = Collections.emptyList();
        public String sid; public Store.User user; public Backend b;
        Req(String method, String path, Headers headers, byte[] body) { this.method = method; this.path = path; this.headers = headers; this.body = body; }
        public String p(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        public int i(String k, int def) { try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { return def; } }
        public String arg(int n) { return n < args.size() ? args.get(n) : ""; }
    }

    final Store s;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, H> routes = new LinkedHashMap<>();
    /** Asked for any path no route takes: the OSS object calls (OssApi). */
    public volatile H fallback;
    boolean echo;

    private Backend(int port) throws IOException {
        s = new Store(this);
        UserApi.register(this);
        ContentApi.register(this);
        TradeApi.register(this);
        OssApi.register(this);
        WeChatApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static Backend start(int port) throws IOException { return new Backend(port); }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        b.echo = true;
        b.log("Backend listening on " + b.url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public List<String> logLines() { synchronized (log) { return new ArrayList<>(log); } }

    public void log(String line) { log.add(line); if (echo) System.out.println(line); }

    public void route(String key, H h) { routes.put(key, h); }

    // ---- envelope helpers

    public static JsonObject ok(String msg) { JsonObject o = new JsonObject(); o.addProperty("code", 0); o.addProperty("msg", msg); return o; }

    public static JsonObject ok(String msg, String key, JsonElement v) { JsonObject o = ok(msg); o.add(key, v); return o; }

    public static JsonObject err(int code, String msg) { JsonObject o = new JsonObject(); o.addProperty("code", code); o.addProperty("msg", msg); return o; }

    static final JsonObject NOT_LOGGED_IN = err(1000, "请先登录");

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object out;
        try {
            Req q = new Req(ex.getRequestMethod(), path, ex.getRequestHeaders(), readAll(ex.getRequestBody()));
            q.b = this;
            parseForm(q.p, ex.getRequestURI().getRawQuery());
            String ct = q.headers.getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) parseMultipart(q, ct);
            else if (!"GET".equals(q.method) && (ct == null || ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))) parseForm(q.p, new String(q.body, StandardCharsets.UTF_8));
            q.sid = cookie(q.headers.getFirst("Cookie"), "JSESSIONID");
            List<String> seg = new ArrayList<>(Arrays.asList(path.replaceAll("^/+", "").split("/")));
            String key = seg.size() >= 2 ? "/" + seg.get(0) + "/" + seg.get(1) : "/" + seg.get(0);
            boolean needsSession = path.startsWith("/userInfo/") || path.startsWith("/pay/")
                    || (path.startsWith("/teacher/") && !path.equals("/teacher/uploadCourseVideo"));
            synchronized (s) {
                q.user = s.sessionUser(q.sid);
                H h = path.startsWith("/files/") ? ContentApi::files : routes.get(key);
                if (h != null && needsSession && q.user == null) out = NOT_LOGGED_IN;
                else if (h != null) {
                    q.args = seg.subList(Math.min(seg.size(), path.startsWith("/files/") ? 1 : 2), seg.size());
                    out = h.run(q);
                } else out = fallback != null ? fallback.run(q) : null;
            }
        } catch (Exception e) {
            log("ERROR " + path + " " + e);
            out = err(500, "服务器错误：" + e.getMessage());
        }
        Raw r = out instanceof Raw ? (Raw) out
                : out instanceof JsonElement ? new Raw(200, "application/json;charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8))
                : new Raw(404, "application/json;charset=UTF-8", err(404, "接口不存在：" + path).toString().getBytes(StandardCharsets.UTF_8));
        log("HTTP " + ex.getRequestMethod() + " " + path + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(r.status, "HEAD".equals(ex.getRequestMethod()) || r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) { if (!"HEAD".equals(ex.getRequestMethod())) os.write(r.body); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    static String cookie(String header, String name) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    static void parseForm(Map<String, String> into, String raw) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
            into.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    /** multipart/form-data (or multipart/mixed with form-data dispositions, as OkHttp sends by default). */
    static void parseMultipart(Req q, String ct) {
        String boundary = null;
        for (String a : ct.split(";")) if (a.trim().startsWith("boundary=")) boundary = a.trim().substring(9).replace("\"", "");
        if (boundary == null) return;
        byte[] b = q.body, delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file != null) q.files.add(new Part(name, file, data));
            else if (name != null) q.p.put(name, new String(data, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
