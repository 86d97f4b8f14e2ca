/*
 * Payment screen for one course. The caller passes a course number and a price through invoke, the
 * user picks WeChat or Alipay, and confirming requests a server order for that course and price.
 * The WeChat path hands the order to WXPayEntryActivity and waits for its answer in
 * onActivityResult. The Alipay path pays and reports to the server inside the background task.
 * Either path ends by returning RESULT_OK with "buy" set to true and closing.
 */
package com.garnoza.ydzikao.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.home.WXOrderResult;
import com.garnoza.ydzikao.model.home.ZFBOrderResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.wxapi.WXPayEntryActivity;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreBuyActivity extends BaseActivity {
    String courseNo;
    int price = 0;

    /**
     * Starts the screen with request code 0; the caller learns of a purchase from RESULT_OK and
     * the "buy" extra.
     */
    public static void invoke(Activity activity, String courseNo, int price) {
        Intent intent = new Intent(activity, PreBuyActivity.class);
        intent.putExtra("courseNo", courseNo);
        intent.putExtra("price", price);
        activity.startActivityForResult(intent, 0);
    }

    private TextView tvWX, tvZFB, tvConfirm, tvPrice;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_buy);
        setTitle("安全支付");
        price = getIntent().getIntExtra("price", 0);
        courseNo = getIntent().getStringExtra("courseNo");
        // A missing price also reads as 0 here, so the screen closes at once with only the toast.
        if (price == 0) {
            ToastUtil.show("请选择价格");
            finish();
            return;
        }

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        tvPrice = findViewById(R.id.tvPrice);
        tvWX = findViewById(R.id.tvWX);
        tvZFB = findViewById(R.id.tvZFB);
        tvConfirm = findViewById(R.id.tvConfirm);

        // Integer division drops the remainder, e.g. a price of 1999 displays as "￥ 19".
        tvPrice.setText("￥ " + price / 100);
        // WeChat is the default choice; the two options act as a pair, so selecting one clears the
        // other.
        tvWX.setSelected(true);
        tvWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvWX.setSelected(true);
                tvZFB.setSelected(false);
            }
        });
        tvZFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvWX.setSelected(false);
                tvZFB.setSelected(true);
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button only reads the selection state, so whichever option is
                // selected decides the payment path.
                if (tvWX.isSelected()) {
                    requestWXPay();
                } else {
                    requestZFBPay();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from the WeChat screen is passed back to the caller with "buy" set; a null
        // data intent is replaced with an empty one so the extra can be added.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("buy", true);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void requestWXPay() {
        showLoading("加载中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String param) {
                WXOrderResult result = RequestAction.getInstance().getWxOrder(courseNo, price);
                return result;
            }

            @Override
            public void onPostExecute(Serializable s, String msg) {
                WXOrderResult result = (WXOrderResult) s;
                // A nonzero code or missing order data shows the server message and stays on this
                // screen.
                if (result.getCode() != 0 || result.getData() == null) {
                    ToastUtil.show(result.getMsg());
                } else {
                    Intent intent = new Intent(PreBuyActivity.this, WXPayEntryActivity.class);
                    intent.putExtra("data", result.getData());
                    startActivityForResult(intent, 0);
                }
                // The loading indicator is dismissed on both branches.
                dismissLoading();
            }
        });
    }

    /**
     * Runs the whole Alipay flow in doInBackground: fetching the order, the blocking payV2 call
     * and reporting success to the server. onPostExecute then only reads the final code.
     */
    public void requestZFBPay() {
        putAsyncTask(new BaseAsyncTask.Listenner() {

            @Override
            public Serializable doInBackground(String param) {
                ZFBOrderResult result = RequestAction.getInstance().getZfbOrder(courseNo, price);

                if (result.getCode() == 0 && result.getData() != null) {
                    PayTask alipay = new PayTask(PreBuyActivity.this);
                    // payV2 blocks until the Alipay flow ends and returns its outcome as a map;
                    // the second argument asks it to show its own loading UI.
                    Map<String, String> payResult = alipay.payV2(result.getData().getBody(), true);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.get("resultStatus");
                    // Only status "9000" goes on to parsing; any other status copies the memo into
                    // the message shown to the user.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        String resultInfo = payResult.get("result");
                        try {
                            JSONObject jsonObject = new JSONObject(resultInfo);
                            String alipay_trade_app_pay_response = jsonObject.getString("alipay_trade_app_pay_response");
                            String sign_type = jsonObject.getString("sign_type");
                            String sign = jsonObject.getString("sign");

                            // The server's answer to the reported payment becomes the task's
                            // result, so its code and message decide what onPostExecute does.
                            return RequestAction.getInstance().zfbPaySuccess(courseNo, alipay_trade_app_pay_response, sign_type, sign);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        result.setMsg(payResult.get("memo"));
                    }
                    result.setCode(-1);
                }

                // This is reached when the order fails, the payment is not "9000", or parsing
                // throws. In the last two cases the code is set to -1, so nothing is reported as
                // bought.
                return result;
            }

            @Override
            public void onPostExecute(Serializable s, String msg) {
                Result result = (Result) s;
                // Only a code of 0 counts as bought: the caller gets "buy" set to true and the
                // screen closes. The message is shown in every case.
                if (result.getCode() == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("buy", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                ToastUtil.show(result.getMsg());
            }
        });
    }
}
