/*
 * Completes a WeChat sign-in by turning the authorization response WeChat delivers to this
 * activity into a login on the app's own backend. onCreate registers the app with the SDK and
 * passes the launching intent to the inner handler, so a response is handled only when the
 * activity is created. For a granted code, a background task exchanges it for an access token and
 * openid, then logs in with them plus the current user's followed course numbers. onPostExecute
 * sets the activity result and closes the activity; on success it also stores the user and
 * broadcasts "loginSuccess".
 */
package com.garnoza.ydzikao.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.model.home.LoginResult;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.Logger;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity {
    private IWXAPI mIWXAPI;
    /**
     * WXPayEntryActivity reads this value too when it creates its own API instance.
     */
    public static final String wxAPPID = "YOUR_WX_APP_ID";
    public static final String wxSECRET = "YOUR_WX_APP_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWX();
        Logger.e(this, "WXEntry onCreate");
    }

    private void initWX() {
        mIWXAPI = WXAPIFactory.createWXAPI(this, wxAPPID, false);
        mIWXAPI.registerApp(wxAPPID);
        // The SDK reads the intent and calls back onReq or onResp on the listener.
        mIWXAPI.handleIntent(getIntent(), new WeiXinListenner());
    }


    class WeiXinListenner implements IWXAPIEventHandler {
        @Override
        public void onReq(BaseReq baseReq) {
            Log.e("--weixin_onReq", "类型:" + baseReq.getType());
        }

        @Override
        public void onResp(BaseResp baseResp) {
            Log.e("--weixin_onResp", "类型:" + baseResp.getType());
            // Only authorization responses are acted on; other types are logged and the activity
            // stays open.
            if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        // Closing without setResult leaves Android's default RESULT_CANCELED for
                        // the caller.
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        // The cast holds because the type check above limits this branch to auth
                        // responses.
                        final String code = ((SendAuth.Resp) baseResp).code;
                        putAsyncTask(new BaseAsyncTask.Listenner() {

                            @Override
                            public Serializable doInBackground(String action) {
                                // Builds a form-style query, for example
                                // "appid=...&secret=...&code=...&grant_type=authorization_code",
                                // with the code appended as received.
                                StringBuffer buffer = new StringBuffer();
                                buffer.append("appid=" + wxAPPID)
                                        .append("&secret=" + wxSECRET)
                                        .append("&code=" + code)
                                        .append("&grant_type=authorization_code");
                                String result = RequestAction.getInstance().requestWXInfo(buffer.toString());
                                String access_token = "";
                                String openid = "";
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // get throws JSONException when a key is absent, so a reply
                                    // without openid or access_token ends in the catch below.
                                    openid = (String) jsonObject.get("openid");
                                    access_token = (String) jsonObject.get("access_token");
                                } catch (JSONException e) {
                                    // A refused code gives no token, so nobody is signed in.
                                    e.printStackTrace();
                                    LoginResult refused = new LoginResult();
                                    refused.setCode(-1);
                                    return refused;
                                }
                                // Course numbers equal to "0" are left out: followed courses "12",
                                // "0" and "7" send the JSON text ["12","7"].
                                JSONArray courseNos = new JSONArray();
                                for (Course course : BaseApplication.getCurrentUser().getArrFocusCourse()) {
                                    if (!"0".equals(course.getNo())) {
                                        courseNos.put(course.getNo());
                                    }
                                }

                                // The backend's login reply is passed unchanged to onPostExecute.
                                return RequestAction.getInstance().loginByWX(access_token, openid, courseNos.toString());
                            }

                            @Override
                            public void onPostExecute(Serializable result, String action) {
                                LoginResult loginResult = (LoginResult) result;
                                dismissLoading();
                                // Only code 0 counts as success; any other code, including the -1
                                // built in the catch, gives RESULT_CANCELED.
                                setResult(loginResult.getCode() == 0 ? RESULT_OK : RESULT_CANCELED);
                                finish();
                                // finish() only schedules the close, so storing the user and
                                // broadcasting still run after it.
                                if (loginResult.getCode() == 0) {
                                    LoginBegin.setUserInfo(loginResult.getUser(), loginResult.getUser().getPassword());
                                    // Other components can react to the login by receiving the
                                    // "loginSuccess" action.
                                    sendBroadcast(new Intent("loginSuccess"));
                                }
                            }

                        });
                        break;
                    // Any other error code closes the activity without a result.
                    default:
                        finish();
                        break;
                }
            }
        }
    }
}
