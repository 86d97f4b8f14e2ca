/*
 * Replaces PayTask.payV2 under Robolectric so a payment succeeds without the Alipay app. The order
 * string is split on & into URL-decoded pairs, and biz_content is read as JSON. Its trade number
 * and amount go back in a response with status 9000 that carries the order's own sign.
 */
package com.garnoza.ydzikao.pay;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Test-only Alipay: pays the order string it is given, answering resultStatus 9000 with the
 * response Alipay would sign for that order (or, when {@link #result} is set, with that text).
 */
@Implements(PayTask.class)
public class PaidAlipay {
    /**
     * When not null, this is returned as the result text in place of the built response.
     */
    static String result;

    @Implementation
    protected Map<String, String> payV2(String orderInfo, boolean showLoading) throws Exception {
        Map<String, String> order = new HashMap<>();
        for (String kv : orderInfo.split("&")) {
            // The limit of 2 keeps any = inside a value.
            String[] p = kv.split("=", 2);
            order.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
        }
        JSONObject biz = new JSONObject(order.get("biz_content"));
        JSONObject response = new JSONObject().put("code", "10000").put("msg", "Success")
                .put("app_id", order.get("app_id")).put("out_trade_no", biz.getString("out_trade_no"))
                .put("total_amount", biz.getString("total_amount")).put("trade_no", "2026" + System.nanoTime());
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "9000");
        answer.put("memo", "");
        answer.put("result", result != null ? result : new JSONObject().put("alipay_trade_app_pay_response", response)
                .put("sign_type", "RSA2").put("sign", order.get("sign")).toString());
        return answer;
    }
}
