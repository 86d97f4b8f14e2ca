// Stand-in for the app's backend server: papers, collects, comments, key points, news, provinces, files, pages.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static backend.Backend.err;
import static backend.Backend.ok;

final class ContentApi {
    private ContentApi() {}

    /** Page sizes: papers, collects, news, comments and replies all come 10 to a page, page numbers from 0. */
    static final int PAGE = 10;

    static void register(Backend b) {
        b.route("/app/examList", q -> paperPage(q, null, q.arg(0)));
        b.route("/app/questionPaperListByCourseNo", q -> paperPage(q, q.arg(0), q.arg(1)));
        b.route("/app/questionPaperContent", ContentApi::paperContent);
        b.route("/userInfo/questionPaperContent", ContentApi::paperContent);
        b.route("/app/questionPaperContentCharge", ContentApi::paperCharge);
        b.route("/userInfo/getExamCollect", ContentApi::collectPage);
        b.route("/userInfo/updateExamCollect", ContentApi::updateCollect);
        b.route("/app/getCommentList", ContentApi::commentPage);
        b.route("/app/getCommentReply", ContentApi::replyPage);
        b.route("/userInfo/commitComment", ContentApi::commitComment);
        b.route("/userInfo/commitCommentS", ContentApi::commitReply);
        b.route("/app/courseEmphasisList", ContentApi::emphasisList);
        b.route("/app/coureseEmphasisContent", ContentApi::emphasisContent);
        b.route("/app/newsListByProvinceName", ContentApi::newsPage);
        b.route("/app/newsContent", ContentApi::newsContent);
        b.route("/app/newsContentWeb", ContentApi::newsWeb);
        b.route("/app/getProvince", q -> ok("", "data", Store.GSON.toJsonTree(q.b.s.provinces)));
        b.route("/app/getAppVersion", ContentApi::version);
        b.route("/static/privacy.jsp", q -> Backend.Raw.html(PRIVACY));
        b.route("/userInfo/files", ContentApi::files);
    }

    static int num(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; } }

    static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(0, page) * PAGE;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + PAGE));
    }

    /** Newest (highest id) first; hasCourseEmphasis says whether the course has key points. */
    static Object paperPage(Backend.Req q, String courseNo, String page) {
        Store s = q.b.s;
        List<Store.Paper> all = new ArrayList<>();
        for (Store.Paper p : s.papers) if (courseNo == null || p.courseNo.equals(courseNo)) all.add(p);
        all.sort(Comparator.comparingInt((Store.Paper p) -> p.id).reversed());
        JsonArray a = new JsonArray();
        for (Store.Paper p : page(all, num(page, 0))) a.add(s.paperJson(p, q.user, false, false));
        JsonObject o = ok("", "data", a);
        boolean has = false;
        for (Store.Emphasis e : s.emphasis) has |= e.courseNo.equals(courseNo);
        o.addProperty("hasCourseEmphasis", has);
        return o;
    }

    /** The free part of a paper (content, never contentCharge), with the caller's collect flag. */
    static Object paperContent(Backend.Req q) {
        Store.Paper p = q.b.s.paper(num(q.arg(0), -1));
        return p == null ? err(1, "试卷不存在") : ok("", "data", q.b.s.paperJson(p, q.user, true, false));
    }

    /** The charged part: 1000 without a session, 1004 when the paper's course is not bought. */
    static Object paperCharge(Backend.Req q) {
        Store.Paper p = q.b.s.paper(num(q.arg(0), -1));
        if (p == null) return err(1, "试卷不存在");
        if (p.contentChargeType != 0) {
            if (q.user == null) return Backend.NOT_LOGGED_IN;
            if (!q.b.s.bought(q.user).contains(p.courseNo)) return err(1004, "购买本课程后可查看");
        }
        return ok("", "data", q.b.s.paperJson(p, q.user, false, true));
    }

    /** Most recently collected first. */
    static Object collectPage(Backend.Req q) {
        List<Integer> ids = new ArrayList<>(q.user.collects);
        java.util.Collections.reverse(ids);
        JsonArray a = new JsonArray();
        for (Integer id : page(ids, num(q.arg(0), 0))) {
            Store.Paper p = q.b.s.paper(id);
            if (p != null) a.add(q.b.s.paperJson(p, q.user, false, false));
        }
        return ok("", "data", a);
    }

    static Object updateCollect(Backend.Req q) {
        int id = q.i("examId", -1);
        if (q.b.s.paper(id) == null) return err(1, "试卷不存在");
        q.user.collects.remove(Integer.valueOf(id));
        boolean on = "true".equalsIgnoreCase(q.p("isCollect"));
        if (on) q.user.collects.add(id);
        return ok(on ? "收藏成功" : "已取消收藏");
    }

    /** Newest first; firstId > 0 keeps later pages stable by taking only ids <= firstId. */
    static <P extends Store.Post> List<P> anchored(List<P> items, Backend.Req q) {
        int firstId = q.i("firstId", 0);
        List<P> all = new ArrayList<>();
        for (P p : items) if (firstId <= 0 || p.id <= firstId) all.add(p);
        all.sort((a, b) -> b.id - a.id);
        return page(all, q.i("pageNum", 0));
    }

    static Object commentPage(Backend.Req q) {
        int qpId = q.i("qpId", -1);
        List<Store.Comment> of = new ArrayList<>();
        for (Store.Comment c : q.b.s.comments) if (c.qpId == qpId) of.add(c);
        JsonArray a = new JsonArray();
        for (Store.Comment c : anchored(of, q)) a.add(q.b.s.commentJson(c));
        return ok("", "data", a);
    }

    static Object replyPage(Backend.Req q) {
        int cId = q.i("cId", -1);
        List<Store.Reply> of = new ArrayList<>();
        for (Store.Reply r : q.b.s.replies) if (r.commentId == cId) of.add(r);
        JsonArray a = new JsonArray();
        for (Store.Reply r : anchored(of, q)) a.add(q.b.s.postJson(r));
        return ok("", "data", a);
    }

    /** The author is the session's user (rUserId is only what the app believes it to be). */
    static Object commitComment(Backend.Req q) {
        Store s = q.b.s;
        if (s.paper(q.i("qpId", -1)) == null) return err(1, "试卷不存在");
        if (q.p("content").isEmpty()) return err(1, "评论内容不能为空");
        Store.Comment c = new Store.Comment();
        c.qpId = q.i("qpId", -1);
        return ok("评论成功", "data", s.commentJson(post(q, c, s.comments)));
    }

    static Object commitReply(Backend.Req q) {
        Store s = q.b.s;
        if (s.comment(q.i("commentId", -1)) == null) return err(1, "评论不存在");
        if (q.p("content").isEmpty()) return err(1, "回复内容不能为空");
        Store.Reply r = new Store.Reply();
        r.commentId = q.i("commentId", -1);
        return ok("评论成功", "data", s.postJson(post(q, r, s.replies)));
    }

    /** Stores a comment or reply by the session's user, now, with the posted content. */
    private static <P extends Store.Post> P post(Backend.Req q, P p, List<P> into) {
        p.id = q.b.s.nextId();
        p.userId = q.user.id;
        p.time = Store.now();
        p.content = q.p("content");
        into.add(p);
        return p;
    }

    /** All key points of a course (no paging), without their content. */
    static Object emphasisList(Backend.Req q) {
        JsonArray a = new JsonArray();
        for (Store.Emphasis e : q.b.s.emphasis)
            if (e.courseNo.equals(q.p("courseNo"))) {
                JsonObject o = Store.GSON.toJsonTree(e).getAsJsonObject();
                o.remove("content");
                a.add(o);
            }
        return ok("", "data", a);
    }

    /**
     * Free key points for everyone; charged ones: 1000 without a session, 1004 when the course is not bought.
     * Only a purchase names its course, which the app then counts as bought.
     */
    static Object emphasisContent(Backend.Req q) {
        Store.Emphasis e = q.b.s.emphasis(num(q.p("id"), -1));
        if (e == null) return err(1, "内容不存在");
        if (e.chargeType != 0) {
            if (q.user == null) return Backend.NOT_LOGGED_IN;
            if (!q.b.s.bought(q.user).contains(e.courseNo)) return err(1004, "购买本课程后可查看");
        }
        JsonObject o = Store.GSON.toJsonTree(e).getAsJsonObject();
        if (e.chargeType == 0) o.remove("courseNo");
        return ok("", "data", o);
    }

    /** News of the provinces whose name starts with pName ("北京", "内蒙古"), newest first, without content. */
    static Object newsPage(Backend.Req q) {
        Store s = q.b.s;
        String pName = q.p("pName");
        List<Store.News> all = new ArrayList<>();
        for (Store.Province p : s.provinces)
            if (!pName.isEmpty() && p.name.startsWith(pName))
                for (Store.News n : s.news) if (n.provinceId == p.id) all.add(n);
        all.sort(Comparator.comparingInt((Store.News n) -> n.id).reversed());
        JsonArray a = new JsonArray();
        for (Store.News n : page(all, q.i("page", 0))) {
            JsonObject o = Store.GSON.toJsonTree(n).getAsJsonObject();
            o.remove("content");
            a.add(o);
        }
        return ok("", "data", a);
    }

    static Store.News news(Backend.Req q) {
        int id = num(q.arg(0), -1);
        for (Store.News n : q.b.s.news) if (n.id == id) return n;
        return null;
    }

    static Object newsContent(Backend.Req q) {
        Store.News n = news(q);
        return n == null ? err(1, "资讯不存在") : ok("", "data", Store.GSON.toJsonTree(n));
    }

    static Object newsWeb(Backend.Req q) {
        Store.News n = news(q);
        if (n == null) return null;
        return Backend.Raw.html(page(n.title, "<h3>" + esc(n.title) + "</h3>" + n.content));
    }

    static Object version(Backend.Req q) {
        JsonObject o = ok("");
        for (String k : q.b.s.version.keySet()) o.add(k, q.b.s.version.get(k));
        return o;
    }

    /** GET /files/<folder>/<name> and, with a session, /userInfo/files/<folder>/<name>. */
    static Object files(Backend.Req q) throws java.io.IOException {
        String rel = String.join("/", q.args);
        byte[] data = q.b.s.file(rel);
        if (data == null) return null;
        String r = rel.toLowerCase();
        String type = r.endsWith(".png") ? "image/png" : r.endsWith(".jpg") || r.endsWith(".jpeg") ? "image/jpeg"
                : r.endsWith(".wav") ? "audio/wav" : r.endsWith(".mp3") ? "audio/mpeg" : r.endsWith(".mp4") ? "video/mp4"
                : "application/octet-stream";
        return new Backend.Raw(200, type, data);
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body style=\"padding:12px;font-size:16px;line-height:1.6\">" + body + "</body></html>";
    }

    static final String PRIVACY = page("用户协议及隐私声明", "<h3>用户协议及隐私声明</h3>"
            + "<p>欢迎使用本应用。在使用前，请您仔细阅读本协议。</p>"
            + "<p><b>一、我们收集的信息</b><br/>注册时的手机号码、您选择的专业和课程、您发表的评论与反馈，以及为识别临时用户所需的设备标识。</p>"
            + "<p><b>二、信息的使用</b><br/>上述信息仅用于提供登录、课程内容、收藏、评论和购买记录等服务，不会出售给任何第三方。</p>"
            + "<p><b>三、权限说明</b><br/>定位用于展示本省资讯；相机与相册用于设置头像和上传资料；存储用于缓存音频。</p>"
            + "<p><b>四、联系我们</b><br/>如有疑问，可通过“意见反馈”与我们联系。</p>");
}
