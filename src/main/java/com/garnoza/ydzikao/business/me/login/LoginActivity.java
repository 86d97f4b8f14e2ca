/*
 * Signs a user in with phone and password, or through QQ, WeChat or Weibo. Phone login goes
 * through LoginBegin. QQ login gets an openid and token from the Tencent SDK through
 * onActivityResult and QQBackUiListener, then exchanges them with the server. WeChat gets an
 * authorization request, and a loginSuccess broadcast can also end the screen. Each success path
 * takes the same steps: a non-teacher who arrived through invokeFromTeacher is sent to
 * TeacherRegisterActivity, MainActivity.isRefresh is set, RESULT_OK is returned and the activity
 * finishes.
 */
package com.garnoza.ydzikao.business.me.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.WeiBoConstants;
import com.garnoza.ydzikao.business.teacher.TeacherRegisterActivity;
import com.garnoza.ydzikao.model.home.LoginResult;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private LinearLayout llPhoneL;
    private TextView tvPhoneLogin;
    private EditText etPhone, etPaw;
    private String qqAppId = "YOUR_QQ_APP_ID";
    private String weiboAppKey = "YOUR_WEIBO_APP_KEY";
    private IWXAPI mIWXAPI;
    private Tencent mTencent;
    private TextView tvQQ;
    private AuthInfo weiboAI = null; // 授权相关类
    private SsoHandler mSsoHandler = null; // SSO授权的入口类
    /**
     * True only when the screen was started through invokeFromTeacher. It decides whether a
     * non-teacher who logs in is sent to TeacherRegisterActivity, and it is passed on to
     * RegisterActivity.
     */
    boolean isTeacher = false;

    /**
     * Started for a result with request code 0, so the caller learns through RESULT_OK that login
     * succeeded.
     */
    public static void invoke(Activity activity) {
        Intent it = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(it, 0);
    }
    public static void invokeFromTeacher(Activity activity) {
        Intent it = new Intent(activity, LoginActivity.class);
        it.putExtra("isTeacher", true);
        activity.startActivityForResult(it, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("用户登录");
        etPhone = findViewById(R.id.etPhone);
        etPaw = findViewById(R.id.etPaw);
        clickListener();
        initThirdparty();
        // Lets a login that another component finishes and announces with the loginSuccess
        // broadcast close this screen with the same steps as a direct login; finish, or a destroy
        // without it, unregisters it.
        registerReceiver(br, new IntentFilter("loginSuccess"));
        tvQQ = findViewById(R.id.tvQQ);
        // Read after the listeners are set, but they read it only on a tap or a callback, and by
        // then it holds the intent's value.
        isTeacher = getIntent().getBooleanExtra("isTeacher", false);
        Logger.e(this, "isTeacher = " + isTeacher);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the stored user, so that user must already be saved when the broadcast
            // arrives.
            if (!BaseApplication.getCurrentUser().isTeacher()&&isTeacher){
                TeacherRegisterActivity.invoke(LoginActivity.this);
            }
            MainActivity.isRefresh = true;
            LoginActivity.this.setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    public void finish() {
        // Every exit that goes through finish, including all the success paths, releases the
        // receiver registered in onCreate.
        unregisterReceiver(br);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (!isFinishing()) {
            unregisterReceiver(br);
        }
        super.onDestroy();
    }

    private void clickListener() {
        llPhoneL = findViewById(R.id.ll2);
        tvPhoneLogin = findViewById(R.id.tvPhoneLogin);
        // Tapping this link shows the phone form llPhoneL and hides the link.
        tvPhoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llPhoneL.setVisibility(View.VISIBLE);
                tvPhoneLogin.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(LoginActivity.this,RegisterActivity.class);
                // Passes the teacher flag on so that registration can follow the same teacher
                // path.
                it.putExtra("isTeacher",isTeacher);
                startActivity(it);
            }
        });
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = etPhone.getText().toString();
                final String paw = etPaw.getText().toString();
                // An empty phone or password shows a prompt and sends nothing.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.show("请输入手机号");
                    return;
                }
                if (TextUtils.isEmpty(paw)) {
                    ToastUtil.show("请输入密码");
                    return;
                }
                showLoading("登录中...");
                // LoginBegin reports back through onSuccess with a success flag and an error text.
                // Only success finishes the screen; otherwise the error is shown and the user can
                // try again.
                new LoginBegin(phone, paw, new LoginBegin.LoginCallback() {
                    @Override
                    public void onSuccess(boolean isSuccess, String erro) {
                        dismissLoading();
                        if (isSuccess) {
                            if (!BaseApplication.getCurrentUser().isTeacher()&&isTeacher){
                                TeacherRegisterActivity.invoke(LoginActivity.this);
                            }
                            MainActivity.isRefresh = true;
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtil.show(erro);
                        }
                    }
                }).asyncLogin();
            }
        });
        findViewById(R.id.tvFind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(FindPawActivity.class);
            }
        });
    }

    private void initThirdparty() {
        initWX();
        initQQ();
        initWeiBo();
        findViewById(R.id.tvWX).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWX();
            }
        });
        findViewById(R.id.tvQQ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qqLogin();
            }
        });
        findViewById(R.id.tvSINA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWeiBo();
            }
        });
    }

    private void initQQ() {
        // Creates the Tencent client from qqAppId; qqLogin relies on it.
        mTencent = Tencent.createInstance(qqAppId, this);
    }

    private void qqLogin() {
        showLoading("登录中...");
        // Asks for all permissions. The result comes back through onActivityResult, which hands it
        // to a new QQBackUiListener.
        mTencent.login(this, "all", new QQBackUiListener());
    }

    private void initWeiBo() {
        weiboAI = new AuthInfo(this, WeiBoConstants.APP_KEY, WeiBoConstants.REDIRECT_URL, WeiBoConstants.SCOPE);
        mSsoHandler = new SsoHandler(this, weiboAI);
    }

    private void initWX() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        mIWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // 微信sdk内部完成向微信平台注册当前app的工作
        mIWXAPI.registerApp("YOUR_WX_APP_ID");
        // Gives the starting intent to the WeChat SDK, which routes any request or response it
        // carries to WeiXinListenner.
        mIWXAPI.handleIntent(getIntent(), new WeiXinListenner());
    }

    private void loginWX() {
        // Without WeChat installed, only a toast is shown and no loading indicator starts.
        if (!mIWXAPI.isWXAppInstalled()) {
            Toast.makeText(this,
                    "目前您的微信版本过低或未安装微信，需要安装微信才能使用",
                    Toast.LENGTH_SHORT).show();
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // Asks for the user-info scope; state goes out with the request and comes back in
            // WeChat's response.
            req.scope = "snsapi_userinfo";
            req.state = "ydzikao_wx_login";
            mIWXAPI.sendReq(req);
            showLoading("登录中...");
        }
    }

    private void sharedWX() {
        if (!mIWXAPI.isWXAppInstalled()) {
            Toast.makeText(this,
                    "目前您的微信版本过低或未安装微信，需要安装微信才能使用",
                    Toast.LENGTH_SHORT).show();
        } else {
            WXTextObject textObj = new WXTextObject();
            textObj.text = "分享测试~";
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = "分享测试~";
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = msg;
            // The current time in milliseconds serves as the transaction id, so each share request
            // carries a distinct value.
            req.transaction = String.valueOf(System.currentTimeMillis());
            mIWXAPI.sendReq(req);
            showLoading("分享中...");
        }
    }

    private void loginWeiBo() {
        mSsoHandler.authorize(new AuthListener());
    }

    /**
     * Receives what handleIntent routes to it and only writes it to the log.
     */
    class WeiXinListenner implements IWXAPIEventHandler {
        @Override
        public void onReq(BaseReq req) {
            Logger.e(this, "===1=" + req.openId);
        }

        @Override
        public void onResp(BaseResp resp) {
            Logger.e(this, "===1=" + resp.errStr);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return the newest one.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 with RESULT_OK returns RESULT_OK at once and skips the SDK handlers
        // below.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // Other results go to the Weibo SSO handler when one exists, and to Tencent, which turns a
        // QQ login result into calls on the new QQBackUiListener.
        if (mSsoHandler != null) mSsoHandler.authorizeCallBack(requestCode, resultCode, data);

        Tencent.onActivityResultData(requestCode, resultCode, data, new QQBackUiListener());

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the QQ login outcome passed on by Tencent.onActivityResultData.
     */
    class QQBackUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            // The response is read as JSON; optString turns a missing openid or access_token into
            // an empty string.
            JSONObject obj = (JSONObject) o;
            final String openid = obj.optString("openid");
            final String access_token = obj.optString("access_token");
            putAsyncTask(new BaseAsyncTask.Listenner() {
                @Override
                public Serializable doInBackground(String error) {
                    // Sends the current user's followed course numbers as a JSON array, leaving
                    // out any course numbered "0": courses 12, 0 and 35 give ["12","35"].
                    JSONArray jarr = new JSONArray();
                    for (Course course : BaseApplication.getCurrentUser().getArrFocusCourse()) {
                        if (!"0".equals(course.getNo())) {
                            jarr.put(course.getNo());
                        }
                    }
                    return RequestAction.getInstance().loginByQQ(access_token, openid,
                            jarr.toString());
                }

                @Override
                public void onPostExecute(Serializable result, String error) {
                    LoginResult mLoginResult = (LoginResult) result;
                    // On code 0, the returned user and its password are stored through
                    // LoginBegin.setUserInfo before the teacher check, which reads that stored
                    // user. Any other code shows the server's message.
                    if (mLoginResult.getCode() == 0) {
                        LoginBegin.setUserInfo(mLoginResult.getUser(), mLoginResult.getUser().getPassword());
                        if (!BaseApplication.getCurrentUser().isTeacher()&&isTeacher){
                            TeacherRegisterActivity.invoke(LoginActivity.this);
                        }
                        MainActivity.isRefresh = true;
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.show(mLoginResult.getMsg());
                    }
                    dismissLoading();
                }
            });
        }

        @Override
        public void onError(UiError uiError) {
            // Shows the SDK's error message; both error and cancel dismiss the loading indicator
            // that qqLogin started.
            ToastUtil.show(uiError.errorMessage);
            dismissLoading();
        }

        @Override
        public void onCancel() {
            dismissLoading();
        }
    }

    /**
     * Receives Weibo authorization results from mSsoHandler; exceptions and cancellation are
     * ignored.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken.parseAccessToken(values).isSessionValid();
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }

        @Override
        public void onCancel() {
        }
    }
}
