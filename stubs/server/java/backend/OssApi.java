// Stand-in for the Aliyun OSS object store and its STS token service: temporary keys, and objects per bucket kept in memory.
package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app's OSS endpoint is the server's own address, a loopback IP. For an IP endpoint the SDK sends
 * METHOD //key with the client's "IP with header" as Host, which the app sets to bucket.host; so the
 * bucket is the Host's first label. Two buckets exist: "ydzikao" (public uploads) and
 * "ydzikao-private", which starts with the key-point audio as listen/&lt;name&gt;. Signatures are
 * not checked.
 */
final class OssApi {
    static final class Obj {
        final byte[] data; final String type, etag; final Date modified = new Date();
        Obj(byte[] data, String type, String etag) { this.data = data; this.type = type; this.etag = etag; }
    }

    private final Map<String, Map<String, Obj>> buckets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private OssApi(Store s) throws IOException {
        buckets.put("ydzikao", new HashMap<>());
        buckets.put("ydzikao-private", new HashMap<>());
        Path listen = s.home.resolve("files").resolve("listen");
        if (Files.isDirectory(listen)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(listen)) {
                for (Path f : ds) {
                    byte[] data = Files.readAllBytes(f);
                    buckets.get("ydzikao-private").put("listen/" + f.getFileName(), new Obj(data, "audio/wav", etag(data)));
                }
            }
        }
    }

    static void register(Backend b) throws IOException {
        OssApi o = new OssApi(b.s);
        b.route("/oss/getAliTST", o::token);
        b.fallback = o::object;
    }

    /** A temporary key valid for one hour, in the fields STSGetter reads. */
    private Object token(Backend.Req q) {
        JsonObject o = new JsonObject();
        o.addProperty("accessKeyId", "STS." + hex(12));
        o.addProperty("accessKeySecret", hex(20));
        o.addProperty("securityToken", hex(48));
        o.addProperty("expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        return o;
    }

    /** PUT, GET, HEAD and DELETE of //key in the Host's bucket. */
    private Object object(Backend.Req q) {
        String host = q.headers.getFirst("Host");
        if (!q.path.startsWith("//") || host == null) return null;
        String bucket = host.split("[.:]")[0], key = q.path.substring(2);
        Map<String, Obj> objects = buckets.get(bucket);
        if (objects == null) return error(404, "NoSuchBucket", "The specified bucket does not exist.", bucket, key);
        if (key.isEmpty()) return error(400, "InvalidArgument", "An object key is required.", bucket, key);
        switch (q.method) {
            case "PUT": {
                String type = q.headers.getFirst("Content-Type");
                Obj o = new Obj(q.body, type == null ? "application/octet-stream" : type, etag(q.body));
                objects.put(key, o);
                q.b.log("OSS put " + bucket + "/" + key + " " + q.body.length + " bytes ETag " + o.etag);
                return withHeaders(new Backend.Raw(200, "application/xml", new byte[0]), o, false);
            }
            case "GET":
            case "HEAD": {
                Obj o = objects.get(key);
                if (o == null) return error(404, "NoSuchKey", "The specified key does not exist.", bucket, key);
                return withHeaders(new Backend.Raw(200, o.type, o.data), o, true);
            }
            case "DELETE":
                objects.remove(key);
                q.b.log("OSS delete " + bucket + "/" + key);
                return withHeaders(new Backend.Raw(204, "application/xml", new byte[0]), null, false);
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", bucket, key);
        }
    }

    private Backend.Raw withHeaders(Backend.Raw r, Obj o, boolean meta) {
        r.headers.put("x-oss-request-id", hex(12).toUpperCase());
        if (o != null) r.headers.put("ETag", o.etag);
        if (meta) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            r.headers.put("Last-Modified", f.format(o.modified));
            r.headers.put("Content-Length", String.valueOf(o.data.length));
        }
        return r;
    }

    /** An OSS error document. */
    private Backend.Raw error(int status, String code, String message, String bucket, String key) {
        String requestId = hex(12).toUpperCase();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + bucket + ".127.0.0.1</HostId>\n"
                + (key.isEmpty() ? "" : "  <Key>" + ContentApi.esc(key) + "</Key>\n") + "</Error>\n";
        Backend.Raw r = new Backend.Raw(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        r.headers.put("x-oss-request-id", requestId);
        return r;
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", x));
            return sb.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
