/*
 * Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk, old API): the token read from the
 * Bundle that WeiboAuthListener.onComplete receives.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    /** Expiry as System.currentTimeMillis() time; 0 when the bundle gave no lifetime. */
    private long expiresTime;

    /**
     * Reads uid, access_token, refresh_token and expires_in (seconds from now, as a string) from
     * the bundle. A null bundle or missing values give a token that is not valid.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (values == null) {
            return t;
        }
        t.uid = values.getString("uid", "");
        t.token = values.getString("access_token", "");
        t.refreshToken = values.getString("refresh_token", "");
        String expiresIn = values.getString("expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                t.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
            } catch (NumberFormatException e) {
                t.expiresTime = 0;
            }
        }
        return t;
    }

    /** True when there is a token and it has not expired. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }
}
