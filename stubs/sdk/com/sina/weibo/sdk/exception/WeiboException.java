/*
 * Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk, old API): the error handed to
 * WeiboAuthListener.onWeiboException.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
