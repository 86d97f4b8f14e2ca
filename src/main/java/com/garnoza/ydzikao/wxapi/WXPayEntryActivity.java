/*
 * Starts a WeChat payment for the order passed in the "data" extra and confirms the outcome with
 * the backend. onCreate builds a PayReq from the order and sends it; WeChat's reply is dispatched
 * to onResp through handleIntent, either at creation or through onNewIntent. A success reply
 * starts a background wxPaySuccess call, and RESULT_OK is set only when that call returns code 0.
 * The order field is set in onCreate and read later by that verification task.
 */
package com.garnoza.ydzikao.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.home.WXOrderResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

/**
 * 微信支付
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;

    WXOrderResult.WXOrder order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, WXEntryActivity.wxAPPID);
        api.handleIntent(getIntent(), this);
        Log.e("", "onPayFinish, onCreate = ");

        order = (WXOrderResult.WXOrder) getIntent().getSerializableExtra("data");
        // With no order, nothing is sent; an error toast is shown and the activity closes.
        if (order == null) {
            ToastUtil.show("非法访问");
            finish();
            return;
        }
        // Each field is copied unchanged from the order, including its sign value.
        PayReq request = new PayReq();
        request.appId = order.getAppid();
        request.partnerId = order.getPartnerid();
        request.prepayId = order.getPrepayid();
        request.nonceStr = order.getNoncestr();
        request.timeStamp = order.getTimestamp();
        request.packageValue = order.getPackageValue();
        request.sign = order.getSign();

        // WeChat takes over here, and its result comes back later through onNewIntent.
        api.sendReq(request);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the result intent rather than the launching one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("", "onPayFinish, errCode = " + req.openId);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("", "onPayFinish, errCode = " + resp.errCode);
        // Codes other than -2, -1 and 0 match no case and leave the activity open.
        switch (resp.errCode) {
            case -2:
                ToastUtil.show("支付取消");
                finish();
                break;
            case -1:
                ToastUtil.show("支付失败");
                finish();
                break;
            case 0:
                // The loading indicator stays until onPostExecute dismisses it.
                showLoading("验证中...");
                putAsyncTask(new BaseAsyncTask.Listenner() {
                    @Override
                    public Serializable doInBackground(String action) {
                        // The backend confirms the payment using the order's trade number and
                        // nonce before any result is set.
                        return RequestAction.getInstance().wxPaySuccess(order.getOut_trade_no(), order.getNoncestr());
                    }

                    @Override
                    public void onPostExecute(Serializable result, String action) {
                        Result ret = (Result) result;
                        // A non-zero code keeps the default RESULT_CANCELED, but the server's
                        // message is still shown.
                        if (ret.getCode() == 0) {
                            setResult(RESULT_OK);
                        }
                        dismissLoading();
                        ToastUtil.show(ret.getMsg());
                        finish();
                    }
                });
                break;
        }
    }
}
