// Stand-in for the app's backend server: accounts, sessions, SMS codes, profile, major and focus courses.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import static backend.Backend.err;
import static backend.Backend.ok;

final class UserApi {
    private UserApi() {}

    static void register(Backend b) {
        b.route("/user/getRegisterCode", q -> sendCode(q, "register"));
        b.route("/user/getRetrieveCode", q -> sendCode(q, "retrieve"));
        b.route("/user/register", UserApi::registerUser);
        b.route("/user/login", UserApi::login);
        b.route("/user/loginByQQ", q -> loginByOpenId(q, 2, "QQ用户"));
        b.route("/user/loginByWX", q -> loginByOpenId(q, 3, "微信用户"));
        b.route("/user/tmpUser", UserApi::tmpUser);
        b.route("/user/logout", q -> { if (q.sid != null) q.b.s.sessions.remove(q.sid); return ok("已退出登录"); });
        b.route("/user/resetPawByCode", UserApi::resetPawByCode);
        b.route("/user/majors", q -> ok("", "data", Store.GSON.toJsonTree(q.b.s.majors)));
        b.route("/user/course", UserApi::courses);
        b.route("/user/saveTmpFocusCourse", UserApi::saveTmpFocus);
        b.route("/userInfo/resetPaw", UserApi::resetPaw);
        b.route("/userInfo/updateUserNickName", UserApi::nickName);
        b.route("/userInfo/updateUserGender", UserApi::gender);
        b.route("/userInfo/updateUserHead", UserApi::head);
        b.route("/userInfo/updateUserMajor", UserApi::major);
        b.route("/userInfo/saveFocusCourse", q -> saveFocus(q, q.user));
        b.route("/userInfo/myCourse", q -> ok("", "list", q.b.s.courseList(q.user.focus)));
        b.route("/userInfo/advice", UserApi::advice);
    }

    static boolean isPhone(String p) { return p != null && p.matches("1\\d{10}"); }

    static JsonObject loginResult(Store s, Store.User u, String msg) {
        return ok(msg, "user", s.userJson(u, u.loginType == 0 ? null : s.newSession(u)));
    }

    static Object sendCode(Backend.Req q, String purpose) {
        String phone = Store.decryptPhone(q.p("phone"));
        if (!isPhone(phone)) return err(1, "手机号格式不正确");
        boolean known = q.b.s.userByName(phone, 1) != null;
        if ("register".equals(purpose) && known) return err(1, "该手机号已注册");
        if ("retrieve".equals(purpose) && !known) return err(1, "该手机号未注册");
        q.b.s.sendCode(purpose, phone);
        return ok("验证码已发送");
    }

    static Object registerUser(Backend.Req q) {
        Store s = q.b.s;
        String phone = q.p("phone"), paw = q.p("paw");
        if (!isPhone(phone)) return err(1, "手机号格式不正确");
        if (paw.length() < 6) return err(1, "密码至少6位");
        if (s.userByName(phone, 1) != null) return err(1, "该手机号已注册");
        if (!s.useCode("register", phone, q.p("code"))) return err(1, "验证码错误或已过期");
        Store.User u = new Store.User();
        u.id = s.nextId();
        u.loginType = 1;
        u.name = phone;
        u.password = paw;
        u.nickName = "用户" + phone.substring(7);
        u.gender = 1;
        u.focus = courseNos(s, q.p("courses"));
        s.users.add(u);
        return loginResult(s, u, "注册成功");
    }

    static Object login(Backend.Req q) {
        Store.User u = q.b.s.userByName(q.p("name"), 1);
        if (u == null) return err(1, "用户不存在");
        if (!u.password.equals(q.p("password"))) return err(1, "密码错误");
        return loginResult(q.b.s, u, "登录成功");
    }

    static Object loginByOpenId(Backend.Req q, int type, String nickPrefix) {
        Store s = q.b.s;
        String openid = q.p("openid");
        if (openid.isEmpty() || q.p("access_token").isEmpty()) return err(1, "授权信息无效");
        Store.User u = null;
        for (Store.User x : s.users) if (x.loginType == type && openid.equals(x.openid)) u = x;
        if (u == null) {
            u = new Store.User();
            u.id = s.nextId();
            u.loginType = type;
            u.openid = openid;
            u.name = openid;
            u.nickName = nickPrefix + openid.substring(Math.max(0, openid.length() - 4));
            u.gender = 1;
            s.users.add(u);
        }
        if (u.focus.isEmpty()) u.focus = courseNos(s, q.p("courses"));
        return loginResult(s, u, "登录成功");
    }

    static Object tmpUser(Backend.Req q) {
        Store s = q.b.s;
        String device = q.p("deviceId");
        if (device.isEmpty()) return err(1, "缺少设备号");
        Store.User u = s.userByName(device, 0);
        if (u == null) {
            u = new Store.User();
            u.id = s.nextId();
            u.loginType = 0;
            u.name = device;
            u.nickName = "游客";
            s.users.add(u);
        }
        return loginResult(s, u, "");
    }

    static Object resetPawByCode(Backend.Req q) {
        Store s = q.b.s;
        String phone = q.p("phone"), paw = q.p("paw");
        Store.User u = s.userByName(phone, 1);
        if (u == null) return err(1, "该手机号未注册");
        if (paw.length() < 6) return err(1, "密码至少6位");
        if (!s.useCode("retrieve", phone, q.p("code"))) return err(1, "验证码错误或已过期");
        u.password = paw;
        return ok("密码已重置");
    }

    static Object resetPaw(Backend.Req q) {
        if (q.user.password == null || !q.user.password.equals(q.p("oldPaw"))) return err(1, "原密码错误");
        if (q.p("newPaw").length() < 6) return err(1, "新密码至少6位");
        q.user.password = q.p("newPaw");
        return ok("密码修改成功");
    }

    static Object nickName(Backend.Req q) {
        if (q.p("nickName").isEmpty()) return err(1, "昵称不能为空");
        q.user.nickName = q.p("nickName");
        return ok("修改成功");
    }

    static Object gender(Backend.Req q) {
        int g = q.i("gender", -1);
        if (g != 0 && g != 1) return err(1, "性别无效");
        q.user.gender = g;
        return ok("修改成功");
    }

    /** The head picture is served under both user/ and teacher/ (the teacher pages look it up there). */
    static Object head(Backend.Req q) {
        if (q.files.isEmpty()) return err(1, "请选择头像");
        q.user.head = q.b.s.saveUpload("user", "head_" + q.user.id, q.files.get(0));
        q.b.s.uploads.put("teacher/" + q.user.head, q.files.get(0).data);
        return ok("头像已更新", "data", new com.google.gson.JsonPrimitive(q.user.head));
    }

    static Object major(Backend.Req q) {
        String code = q.p("majorCode");
        String name = q.b.s.majorName(code);
        if (name == null) return err(1, "专业不存在");
        q.user.majorCode = code;
        JsonArray a = new JsonArray();
        for (Store.Major m : q.b.s.majors) if (m.code.equals(code)) a.add(Store.GSON.toJsonTree(m));
        return ok("保存成功", "data", a);
    }

    /** Courses of a major; "-1" gives every course; courses with an empty majorCode belong to every major. */
    static Object courses(Backend.Req q) {
        String major = q.arg(0);
        JsonArray a = new JsonArray();
        for (Store.Course c : q.b.s.courses)
            if ("-1".equals(major) || c.majorCode == null || c.majorCode.isEmpty() || c.majorCode.equals(major)) a.add(Store.courseJson(c));
        return ok("", "list", a);
    }

    static Object saveTmpFocus(Backend.Req q) {
        Store.User u = q.b.s.userByName(q.p("tmpUserName"), 0);
        return u == null ? err(1, "临时用户不存在") : saveFocus(q, u);
    }

    static Object saveFocus(Backend.Req q, Store.User u) {
        if (!q.p.containsKey("courses")) return err(1, "缺少课程");
        u.focus = courseNos(q.b.s, q.p("courses"));
        return ok("保存成功", "list", q.b.s.courseList(u.focus));
    }

    /** A JSON array of course numbers (["00054","03708"]) reduced to the known ones, without repeats. */
    static List<String> courseNos(Store s, String json) {
        List<String> out = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                String no = e.getAsString();
                if (s.course(no) != null && !out.contains(no)) out.add(no);
            }
        } catch (RuntimeException ignored) {
            // not an array: no courses
        }
        return out;
    }

    static Object advice(Backend.Req q) {
        if (q.p("content").isEmpty()) return err(1, "请填写反馈内容");
        Store.Advice a = new Store.Advice();
        a.userId = q.user.id;
        a.content = q.p("content");
        a.mail = q.p("mail");
        a.time = Store.now();
        q.b.s.advices.add(a);
        return ok("提交成功，感谢您的反馈");
    }
}
