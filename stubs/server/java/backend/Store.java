// Stand-in for the app's backend server: in-memory state, seeded from stubs/server/seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {

    public static class Province { int id; String name; }
    public static class Major { String code, name; }
    public static class Course { String no, name, majorCode; }
    public static class Paper { int id, type, contentChargeType; String title, courseNo, content, contentCharge; }
    public static class News { int id, provinceId, type; String title, content; }
    public static class Post { int id, userId; String time, content; }
    public static class Comment extends Post { int qpId; }
    public static class Reply extends Post { int commentId; }
    public static class Emphasis { int id, chargeType; String title, listenName, content, courseNo; }
    public static class Teacher { int id, userId, provinceId, auditStatus; String name, nickName, phone, head, qualification; }
    public static class Video { String title, name, localPath; }
    public static class VideoInfo { int id, teacherId; String title, des, price, courseNo; List<Video> videos = new ArrayList<>(); }
    public static class Order { String tradeNo, courseNo, channel, nonce, createTime, payTime; int userId, price, status; }
    public static class Advice { int userId; String content, mail, time; }
    public static class User {
        int id, loginType, gender; boolean teacher;
        String name, password, nickName, head, majorCode, openid;
        List<String> focus = new ArrayList<>();
        List<Integer> collects = new ArrayList<>();
    }
    static final class Code { final String code; final long expires; Code(String c, long e) { code = c; expires = e; } }

    static final Gson GSON = new Gson();
    static final long CODE_TTL_MS = 5 * 60 * 1000;
    final Backend b;
    final Path home;
    final SecureRandom rnd = new SecureRandom();

    List<Province> provinces; List<Major> majors; List<Course> courses; List<Paper> papers; List<News> news;
    List<Comment> comments; List<Reply> replies; List<Emphasis> emphasis; List<User> users; List<Teacher> teachers;
    List<VideoInfo> videoInfos; List<Order> orders; final List<Advice> advices = new ArrayList<>();
    JsonObject version;
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    /** WeChat sign-in codes already traded for a token. */
    final Set<String> wxCodes = new HashSet<>();
    /** Files uploaded at run time, by "folder/name". */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    int seq = 1000;

    Store(Backend b) throws IOException {
        this.b = b;
        Path local = Paths.get("stubs", "server");
        home = Files.exists(local.resolve("seed.json")) ? local : Paths.get(System.getProperty("backend.home", "."));
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(home.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Item lists ([{type,con}, ...]) may be written as JSON arrays in the seed; the app receives them as strings.
        for (String list : new String[]{"papers", "emphasis"})
            for (JsonElement e : seed.getAsJsonArray(list))
                for (String k : new String[]{"content", "contentCharge"}) {
                    JsonElement v = e.getAsJsonObject().get(k);
                    if (v != null && v.isJsonArray()) e.getAsJsonObject().addProperty(k, v.toString());
                }
        provinces = load(seed, "provinces", Province.class); majors = load(seed, "majors", Major.class);
        courses = load(seed, "courses", Course.class); papers = load(seed, "papers", Paper.class);
        news = load(seed, "news", News.class); comments = load(seed, "comments", Comment.class);
        replies = load(seed, "replies", Reply.class); emphasis = load(seed, "emphasis", Emphasis.class);
        users = load(seed, "users", User.class); teachers = load(seed, "teachers", Teacher.class);
        videoInfos = load(seed, "videoInfos", VideoInfo.class); orders = load(seed, "orders", Order.class);
        version = seed.getAsJsonObject("version");
    }

    private static <T> List<T> load(JsonObject seed, String key, Class<T> c) {
        JsonArray a = seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray();
        return GSON.fromJson(a, TypeToken.getParameterized(ArrayList.class, c).getType());
    }

    int nextId() { return ++seq; }

    /** How the store writes times (orders, comments). */
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    static String now() { return new SimpleDateFormat(TIME).format(new Date()); }

    // ---- lookups

    User user(int id) { for (User u : users) if (u.id == id) return u; return null; }
    User userByName(String name, int loginType) { for (User u : users) if (u.loginType == loginType && name.equals(u.name)) return u; return null; }
    Course course(String no) { for (Course c : courses) if (c.no.equals(no)) return c; return null; }
    Paper paper(int id) { for (Paper p : papers) if (p.id == id) return p; return null; }
    Comment comment(int id) { for (Comment c : comments) if (c.id == id) return c; return null; }
    Emphasis emphasis(int id) { for (Emphasis e : emphasis) if (e.id == id) return e; return null; }
    Teacher teacherOf(int userId) { for (Teacher t : teachers) if (t.userId == userId) return t; return null; }
    VideoInfo videoInfo(int id) { for (VideoInfo v : videoInfos) if (v.id == id) return v; return null; }
    String majorName(String code) { for (Major m : majors) if (m.code.equals(code)) return m.name; return null; }

    /** A purchase runs a year from its payment. */
    static Date ends(Order o) {
        Calendar end = Calendar.getInstance();
        try {
            end.setTime(new SimpleDateFormat(TIME).parse(o.payTime));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        end.add(Calendar.YEAR, 1);
        return end.getTime();
    }

    /** The courses the user has a paid order for that has not ended. */
    List<String> bought(User u) {
        List<String> nos = new ArrayList<>();
        Date now = new Date();
        for (Order o : orders)
            if (o.userId == u.id && o.status == 1 && ends(o).after(now) && !nos.contains(o.courseNo)) nos.add(o.courseNo);
        return nos;
    }

    // ---- sessions

    User sessionUser(String sid) { Integer id = sid == null ? null : sessions.get(sid); return id == null ? null : user(id); }

    String newSession(User u) {
        String sid = Long.toHexString(rnd.nextLong()).toUpperCase() + Long.toHexString(rnd.nextLong()).toUpperCase();
        sessions.put(sid, u.id);
        return sid;
    }

    // ---- SMS codes (the gateway stand-in writes one log line per code it "sends")

    void sendCode(String purpose, String phone) {
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(purpose + ":" + phone, new Code(code, System.currentTimeMillis() + CODE_TTL_MS));
        b.log("SMS phone=" + phone + " code=" + code);
    }

    /** True when the code is the one last sent for this purpose and phone, unexpired; it is then used up. */
    boolean useCode(String purpose, String phone, String code) {
        Code c = codes.get(purpose + ":" + phone);
        if (c == null || c.expires < System.currentTimeMillis() || !c.code.equals(code)) return false;
        codes.remove(purpose + ":" + phone);
        return true;
    }

    /** The phone of a code request: AES/ECB/PKCS5Padding, key "ydzikaoPhoneKey1", standard Base64. Null if it does not decrypt. */
    static String decryptPhone(String b64) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("ydzikaoPhoneKey1".getBytes(StandardCharsets.US_ASCII), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(b64.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- files: runtime uploads first, then stubs/server/files/<folder>/<name>

    byte[] file(String rel) throws IOException {
        if (rel.isEmpty() || rel.contains("..")) return null;
        byte[] up = uploads.get(rel);
        if (up != null) return up;
        Path f = home.resolve("files").resolve(rel);
        return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    /** Keeps an uploaded part under folder/, named from prefix, an id and the part's extension; returns the name. */
    String saveUpload(String folder, String prefix, Backend.Part part) {
        String fn = part.fileName == null ? "" : part.fileName;
        String ext = fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
        String name = prefix + "_" + nextId() + ext;
        uploads.put(folder + "/" + name, part.data);
        return name;
    }

    // ---- JSON views

    JsonObject userJson(User u, String sid) {
        JsonObject o = new JsonObject();
        if (sid != null) o.addProperty("sessionId", sid);
        o.addProperty("id", u.id);
        o.addProperty("loginType", u.loginType);
        o.addProperty("teacher", u.teacher);
        o.addProperty("name", u.name);
        o.addProperty("nickName", u.nickName);
        o.addProperty("head", u.head);
        o.addProperty("gender", u.gender);
        o.addProperty("majorCode", u.majorCode);
        o.addProperty("majorName", u.majorCode == null ? null : majorName(u.majorCode));
        o.add("arrFocusCourse", courseList(u.focus));
        o.add("buyCourseNos", GSON.toJsonTree(bought(u)));
        return o;
    }

    JsonArray courseList(List<String> nos) {
        JsonArray a = new JsonArray();
        for (String no : nos) {
            Course c = course(no);
            if (c != null) a.add(courseJson(c));
        }
        return a;
    }

    static JsonObject courseJson(Course c) {
        JsonObject o = new JsonObject();
        o.addProperty("no", c.no);
        o.addProperty("name", c.name);
        return o;
    }

    /** A paper for the lists and the content calls: courseName and the caller's collect flag added; content parts as asked. */
    JsonObject paperJson(Paper p, User viewer, boolean content, boolean charge) {
        JsonObject o = GSON.toJsonTree(p).getAsJsonObject();
        if (!content) o.remove("content");
        if (!charge) o.remove("contentCharge");
        Course c = course(p.courseNo);
        o.addProperty("courseName", c == null ? null : c.name);
        o.addProperty("collect", viewer != null && viewer.collects.contains(p.id));
        return o;
    }

    String nick(User u) { return u == null ? "匿名" : u.nickName != null && !u.nickName.isEmpty() ? u.nickName : u.name; }

    JsonObject postJson(Post p) {
        User u = user(p.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("rUserNickName", nick(u));
        o.addProperty("rUserHead", u == null ? null : u.head);
        o.addProperty("time", p.time + ".0");
        o.addProperty("content", p.content);
        return o;
    }

    /** A comment with all its replies, oldest first (the list shows three and links to the rest). */
    JsonObject commentJson(Comment c) {
        JsonObject o = postJson(c);
        JsonArray rs = new JsonArray();
        for (Reply r : replies) if (r.commentId == c.id) rs.add(postJson(r));
        o.add("commentList", rs);
        return o;
    }
}
