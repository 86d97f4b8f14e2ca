/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth): the listener that receives the outcome of
 * Tencent.login.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** {@code response} is an org.json.JSONObject holding ret, openid, access_token and expires_in. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
