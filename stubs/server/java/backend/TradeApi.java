// Stand-in for the app's backend server: orders and payment confirmation, purchase history, teachers and video courses.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import static backend.Backend.err;
import static backend.Backend.ok;

final class TradeApi {
    private TradeApi() {}

    static final String WX_APP_ID = "YOUR_WX_APP_ID", WX_MCH_ID = "1900000109", ZFB_APP_ID = "2021000000000001";

    static void register(Backend b) {
        b.route("/pay/wxPrePay", q -> prePay(q, "wx"));
        b.route("/pay/zfbPrePay", q -> prePay(q, "zfb"));
        b.route("/pay/zfbPaySuccess", TradeApi::zfbPaySuccess);
        b.route("/pay/wxPaySuccess", TradeApi::wxPaySuccess);
        b.route("/userInfo/getBuyHistory", TradeApi::buyHistory);
        b.route("/teacher/uploadTeacherInfo", TradeApi::uploadTeacherInfo);
        b.route("/teacher/getTeacherInfo", TradeApi::teacherInfo);
        b.route("/teacher/getCoureseVideoInfo", TradeApi::videoInfos);
        b.route("/teacher/insertCourseVideoInfo", TradeApi::insertVideoInfo);
        b.route("/teacher/uploadCourseVideo", TradeApi::uploadVideo);
    }

    static String hash(String algo, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algo).digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    static String yuan(int cents) { return new BigDecimal(cents).movePointLeft(2).setScale(2).toPlainString(); }

    /** A pending order of the session's user; WeChat gets the pay request fields, Alipay an order string. */
    static Object prePay(Backend.Req q, String channel) {
        Store s = q.b.s;
        Store.Course c = s.course(q.p("courseNo"));
        int price = q.i("price", 0);
        if (c == null) return err(1, "课程不存在");
        if (price <= 0) return err(1, "金额无效");
        if (s.bought(q.user).contains(c.no)) return err(1, "已购买该课程");
        Store.Order o = new Store.Order();
        o.tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", s.nextId());
        o.userId = q.user.id;
        o.courseNo = c.no;
        o.price = price;
        o.channel = channel;
        o.nonce = Long.toHexString(s.rnd.nextLong());
        o.createTime = Store.now();
        s.orders.add(o);
        JsonObject d = new JsonObject();
        if ("wx".equals(channel)) {
            Map<String, String> m = new TreeMap<>();
            m.put("appid", WX_APP_ID);
            m.put("partnerid", WX_MCH_ID);
            // The prepay id is built here from the trade number, so no order exists on WeChat's
            // side; with WeChat Pay the prepayid is returned by WeChat's unified-order call and is
            // not made by the merchant's server.
            m.put("prepayid", "wx" + o.tradeNo);
            m.put("noncestr", o.nonce);
            m.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            m.put("package", "Sign=WXPay");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : m.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            // WeChat Pay's APP sign is the uppercase MD5 of the sorted fields followed by key= and
            // the merchant's API key, a secret set on the merchant platform. This stub appends the
            // merchant id instead of such a key.
            m.put("sign", hash("MD5", sb + "key=" + WX_MCH_ID));
            m.put("packageValue", m.remove("package"));
            m.put("out_trade_no", o.tradeNo);
            for (Map.Entry<String, String> e : m.entrySet()) d.addProperty(e.getKey(), e.getValue());
        } else {
            JsonObject biz = new JsonObject();
            biz.addProperty("out_trade_no", o.tradeNo);
            biz.addProperty("total_amount", yuan(price));
            biz.addProperty("subject", c.name);
            biz.addProperty("body", c.no + " " + c.name);
            biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
            String unsigned = "app_id=" + ZFB_APP_ID + "&biz_content=" + biz + "&charset=utf-8&format=json&method=alipay.trade.app.pay"
                    + "&sign_type=RSA2&timestamp=" + o.createTime + "&version=1.0";
            StringBuilder body = new StringBuilder();
            for (String kv : unsigned.split("&")) {
                String[] p = kv.split("=", 2);
                body.append(body.length() == 0 ? "" : "&").append(p[0]).append('=').append(enc(p[1]));
            }
            // With sign_type RSA2, Alipay expects an SHA256withRSA signature made with the
            // merchant's private key. This stub's sign uses no key at all: it is the Base64 of the
            // uppercase hex SHA-256 of the unsigned string followed by the order nonce.
            String sign = Base64.getEncoder().encodeToString(hash("SHA-256", unsigned + o.nonce).getBytes(StandardCharsets.US_ASCII));
            d.addProperty("body", body + "&sign=" + enc(sign));
            d.addProperty("out_trade_no", o.tradeNo);
        }
        return ok("", "data", d);
    }

    static Store.Order pending(Backend.Req q, String tradeNo, String channel) {
        for (Store.Order o : q.b.s.orders)
            if (o.tradeNo.equals(tradeNo) && o.userId == q.user.id && o.status == 0 && o.channel.equals(channel)) return o;
        return null;
    }

    static Object paid(Backend.Req q, Store.Order o) {
        o.status = 1;
        o.payTime = Store.now();
        return ok("支付成功");
    }

    /** Paid only when the response names a pending Alipay order of this user, for this course, with its amount. */
    static Object zfbPaySuccess(Backend.Req q) {
        JsonObject r;
        try {
            r = JsonParser.parseString(q.p("alipay_trade_app_pay_response")).getAsJsonObject();
        } catch (RuntimeException e) {
            return err(1, "支付结果无效");
        }
        if (r.has("code") && !"10000".equals(r.get("code").getAsString())) return err(1, "支付未成功");
        Store.Order o = pending(q, r.has("out_trade_no") ? r.get("out_trade_no").getAsString() : "", "zfb");
        if (o == null) return err(1, "订单不存在或已支付");
        if (!q.p("courseNo").isEmpty() && !q.p("courseNo").equals(o.courseNo)) return err(1, "订单课程不符");
        try {
            if (new BigDecimal(r.get("total_amount").getAsString()).movePointRight(2).compareTo(new BigDecimal(o.price)) != 0)
                return err(1, "支付金额不符");
        } catch (RuntimeException e) {
            return err(1, "支付金额不符");
        }
        return paid(q, o);
    }

    static Object wxPaySuccess(Backend.Req q) {
        Store.Order o = pending(q, q.p("out_trade_no"), "wx");
        if (o == null || !o.nonce.equals(q.p("noncestr"))) return err(1, "订单不存在或已支付");
        return paid(q, o);
    }

    /** Paid orders, newest first, with the end of each purchase. */
    static Object buyHistory(Backend.Req q) {
        SimpleDateFormat f = new SimpleDateFormat(Store.TIME);
        JsonArray a = new JsonArray();
        for (int i = q.b.s.orders.size() - 1; i >= 0; i--) {
            Store.Order o = q.b.s.orders.get(i);
            if (o.userId != q.user.id || o.status != 1) continue;
            Store.Course c = q.b.s.course(o.courseNo);
            JsonObject it = new JsonObject();
            it.addProperty("courseNo", o.courseNo);
            it.addProperty("title", c == null ? o.courseNo : c.name);
            it.addProperty("buyTime", o.payTime);
            it.addProperty("endTime", f.format(Store.ends(o)));
            it.addProperty("tradeNo", o.tradeNo);
            a.add(it);
        }
        return ok("", "data", a);
    }

    /** Multipart: provinceId, nickName, name, phone; file parts head picture then qualification. The user becomes a teacher. */
    static Object uploadTeacherInfo(Backend.Req q) {
        Store s = q.b.s;
        if (q.p("nickName").isEmpty() || q.p("name").isEmpty() || q.p("phone").isEmpty()) return err(1, "请填写完整信息");
        if (q.files.size() < 2) return err(1, "请上传头像和资质文件");
        int province = q.i("provinceId", 0);
        boolean known = false;
        for (Store.Province p : s.provinces) known |= p.id == province;
        if (!known) return err(1, "请选择省份");
        Store.Teacher t = s.teacherOf(q.user.id);
        if (t == null) {
            t = new Store.Teacher();
            t.id = s.nextId();
            t.userId = q.user.id;
            s.teachers.add(t);
        }
        t.provinceId = province;
        t.nickName = q.p("nickName");
        t.name = q.p("name");
        t.phone = q.p("phone");
        t.auditStatus = 0;
        t.head = s.saveUpload("teacher", "head_" + q.user.id, q.files.get(0));
        s.uploads.put("user/" + t.head, q.files.get(0).data);
        t.qualification = s.saveUpload("teacher", "cert_" + q.user.id, q.files.get(1));
        q.user.teacher = true;
        q.user.nickName = t.nickName;
        q.user.head = t.head;
        return ok("提交成功，等待审核");
    }

    static Object teacherInfo(Backend.Req q) {
        Store.Teacher t = q.b.s.teacherOf(q.user.id);
        if (t == null) return err(1, "尚未注册为教师");
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("name", t.name);
        o.addProperty("nickName", t.nickName);
        o.addProperty("auditStatus", t.auditStatus);
        return ok("", "data", o);
    }

    /** Video course infos of teacherId (0: the caller's own), newest first. */
    static Object videoInfos(Backend.Req q) {
        int tid = q.i("teacherId", 0);
        if (tid <= 0) {
            Store.Teacher t = q.b.s.teacherOf(q.user.id);
            tid = t == null ? -1 : t.id;
        }
        JsonArray a = new JsonArray();
        for (int i = q.b.s.videoInfos.size() - 1; i >= 0; i--)
            if (q.b.s.videoInfos.get(i).teacherId == tid) a.add(Store.GSON.toJsonTree(q.b.s.videoInfos.get(i)));
        return ok("", "data", a);
    }

    static Object insertVideoInfo(Backend.Req q) {
        Store s = q.b.s;
        Store.Teacher t = s.teacherOf(q.user.id);
        if (t == null) return err(1, "尚未注册为教师");
        if (q.p("title").isEmpty()) return err(1, "请填写主标题");
        if (!q.p("price").matches("\\d+(\\.\\d{1,2})?")) return err(1, "价格无效");
        Store.VideoInfo v = new Store.VideoInfo();
        v.id = s.nextId();
        v.teacherId = t.id;
        v.title = q.p("title");
        v.des = q.p("des");
        v.price = q.p("price");
        v.courseNo = q.p("courseNo");
        s.videoInfos.add(v);
        return ok("提交成功", "data", new JsonPrimitive(v.id));
    }

    /** Multipart without a session: videoInfoId, title, filePhoneLocalPath and the file part "file". */
    static Object uploadVideo(Backend.Req q) {
        Store s = q.b.s;
        Store.VideoInfo v = s.videoInfo(q.i("videoInfoId", -1));
        if (v == null) return err(1, "课程信息不存在");
        Backend.Part part = null;
        for (Backend.Part p : q.files) if ("file".equals(p.field)) part = p;
        if (part == null || part.data.length == 0) return err(1, "请选择视频文件");
        Store.Video video = new Store.Video();
        video.title = q.p("title");
        video.localPath = q.p("filePhoneLocalPath");
        video.name = s.saveUpload("video", "video_" + v.id, part);
        v.videos.add(video);
        return ok("上传成功", "data", new JsonPrimitive(video.name));
    }
}
