/*
 * Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask): a billing stand-in with no
 * Alipay app or server behind it. Every payment comes back unpaid, as a payment the user
 * cancelled (resultStatus "6001"); nothing here can make it paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers the order {@code orderInfo} with the cancelled-payment result: resultStatus "6001",
     * memo "用户中途取消", result "".
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
