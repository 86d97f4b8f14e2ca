// Stand-in for the Aliyun OSS object store and its STS token service: temporary keys, and the objects of the app's bucket kept in memory.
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
 * The app's OSS endpoint is this server under a host name (localhost:port). The SDK takes such an
 * endpoint as a custom domain bound to a bucket and sends METHOD /key with that Host, naming no
 * bucket: the domain stands for the app's bucket, so there is one object namespace. It holds the
 * uploads and, from the start, the key-point audio as listen/&lt;name&gt;. A request is an object
 * call when the SDK signed it (Authorization: OSS ...); signatures are not checked.
 */
final class OssApi {
    static final class Obj {
        final byte[] data; final String type, etag; final Date modified = new Date();
        Obj(byte[] data, String type, String etag) { this.data = data; this.type = type; this.etag = etag; }
    }

    private final Map<String, Obj> objects = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private OssApi(Store s) throws IOException {
        Path listen = s.home.resolve("files").resolve("listen");
        if (Files.isDirectory(listen)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(listen)) {
                for (Path f : ds) {
                    byte[] data = Files.readAllBytes(f);
                    objects.put("listen/" + f.getFileName(), new Obj(data, "audio/wav", etag(data)));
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

    /** PUT, GET, HEAD and DELETE of /key. */
    private Object object(Backend.Req q) {
        String auth = q.headers.getFirst("Authorization"), host = q.headers.getFirst("Host"), key = q.path.substring(1);
        if (auth == null || !auth.startsWith("OSS ")) return null;
        if (key.isEmpty()) return error(400, "InvalidArgument", "An object key is required.", host, key);
        switch (q.method) {
            case "PUT": {
                String type = q.headers.getFirst("Content-Type");
                Obj o = new Obj(q.body, type == null ? "application/octet-stream" : type, etag(q.body));
                objects.put(key, o);
                q.b.log("OSS put " + key + " " + q.body.length + " bytes ETag " + o.etag);
                return withHeaders(new Backend.Raw(200, "application/xml", new byte[0]), o, false);
            }
            case "GET":
            case "HEAD": {
                Obj o = objects.get(key);
                if (o == null) return error(404, "NoSuchKey", "The specified key does not exist.", host, key);
                return withHeaders(new Backend.Raw(200, o.type, o.data), o, true);
            }
            case "DELETE":
                objects.remove(key);
                q.b.log("OSS delete " + key);
                return withHeaders(new Backend.Raw(204, "application/xml", new byte[0]), null, false);
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", host, key);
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
    private Backend.Raw error(int status, String code, String message, String host, String key) {
        String requestId = hex(12).toUpperCase();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + host + "</HostId>\n"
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
