/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth): login answers as the QQ account of this
 * device would, with an openid that stays the same on this installation and a fresh access token,
 * delivered to the listener on the main thread. No QQ app or Tencent server is involved.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;

public class Tencent {
    private static final String PREFS = "qq_stand_in";
    private static final String KEY_OPENID = "openid";
    /** 90 days, in seconds. */
    private static final long EXPIRES_IN = 7776000L;

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Signs in at once and posts listener.onComplete(JSONObject) to the main thread, or
     * listener.onError if the answer cannot be built.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("openid", openId());
            answer.put("access_token", newToken());
            answer.put("expires_in", EXPIRES_IN);
        } catch (final JSONException e) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-1, "登录失败", e.getMessage()));
                }
            });
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }

    /**
     * login answers directly and starts no QQ screen, so no activity result belongs to this
     * stand-in: it always returns false and never calls the listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }

    /** The openid of this installation for this app id, made once and kept. */
    private String openId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = KEY_OPENID + "_" + appId;
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
