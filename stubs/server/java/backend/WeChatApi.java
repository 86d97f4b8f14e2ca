// Stand-in for WeChat's sign-in token service, served by the same server: trades a sign-in code for a token and an openid.
package backend;

import com.google.gson.JsonObject;

final class WeChatApi {
    private WeChatApi() {}

    static final String WX_SECRET = "YOUR_WX_APP_SECRET";

    static void register(Backend b) {
        b.route("/sns/oauth2", q -> "access_token".equals(q.arg(0)) ? accessToken(q) : null);
    }

    /** The app's appid and secret only; each code is taken once, and the token and openid are computed from it. */
    static Object accessToken(Backend.Req q) {
        if (!TradeApi.WX_APP_ID.equals(q.p("appid"))) return refuse(40013, "invalid appid");
        if (!WX_SECRET.equals(q.p("secret"))) return refuse(40125, "invalid appsecret");
        String code = q.p("code");
        if (code.isEmpty()) return refuse(40029, "invalid code");
        if (!q.b.s.wxCodes.add(code)) return refuse(40163, "code been used");
        JsonObject o = new JsonObject();
        o.addProperty("access_token", TradeApi.hash("SHA-256", "access_token:" + code));
        o.addProperty("expires_in", 7200);
        o.addProperty("openid", "o" + TradeApi.hash("MD5", "openid:" + code).substring(0, 27));
        return o;
    }

    /** WeChat's way of refusing: errcode and errmsg. */
    static JsonObject refuse(int errcode, String errmsg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", errcode);
        o.addProperty("errmsg", errmsg);
        return o;
    }
}
