/*
 * Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk, old API): the listener that receives
 * the outcome of SsoHandler.authorize.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    /** {@code values} holds uid, access_token, expires_in (seconds) and refresh_token as strings. */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
