/*
 * Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk, old API): authorize answers as the
 * Weibo account of this device would, with a uid that stays the same on this installation and
 * fresh tokens, delivered to the listener on the main thread. No Weibo app or server is involved.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.security.SecureRandom;

public class SsoHandler {
    private static final String PREFS = "weibo_stand_in";
    private static final String KEY_UID = "uid";
    /** 30 days, in seconds. */
    private static final long EXPIRES_IN = 2592000L;

    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    /** Signs in at once and posts listener.onComplete(Bundle) to the main thread. */
    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("uid", uid());
        values.putString("access_token", newToken());
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        values.putString("refresh_token", newToken());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /**
     * authorize answers directly and starts no Weibo screen, so no activity result belongs to
     * this stand-in and there is nothing to hand on.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    /** The uid of this installation for this app key, made once and kept. */
    private String uid() {
        SharedPreferences prefs = authInfo.getContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = KEY_UID + "_" + authInfo.getAppKey();
        String uid = prefs.getString(key, null);
        if (uid == null) {
            // Ten digits, the first not zero.
            uid = String.valueOf(1000000000L + (long) (new SecureRandom().nextDouble() * 8999999999L));
            prefs.edit().putString(key, uid).apply();
        }
        return uid;
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
