/*
 * Registers a phone-number account in two steps. The code button asks the server for an SMS
 * verification code, and on success it turns the button into a 30-second countdown. The register
 * button checks the three fields, then builds a JSON array of the current user's followed course
 * numbers on a background thread and sends it with the phone, password and code. A successful
 * reply stores the returned user together with the password and moves on to teacher registration
 * or the main screen, depending on the intent extra read in onCreate.
 */
package com.garnoza.ydzikao.business.me.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.teacher.TeacherRegisterActivity;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.home.LoginResult;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

import org.json.JSONArray;

public class RegisterActivity extends BaseActivity {

    EditText etPhone;
    EditText etCode;
    EditText etPaw;
    /**
     * Comes from the "isTeacher" intent extra and defaults to false; it only decides which screen
     * follows a successful registration.
     */
    private boolean isTeacher;

    Button btnCode;

    Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("注册");
        isTeacher = getIntent().getBooleanExtra("isTeacher", false);

        init();
    }

    /**
     * Must run after setContentView, because the views are looked up in the layout that call
     * inflates.
     */
    private void init() {

        etPhone = findViewById(R.id.etPhone);
        etCode = findViewById(R.id.etCode);
        etPaw = findViewById(R.id.etPaw);
        btnCode = findViewById(R.id.btnCode);
        btnRegister = findViewById(R.id.btnRegister);

        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMsgCode();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reqestRegister();
            }
        });

    }

    public void getMsgCode() {
        final String phone = etPhone.getText().toString();
        // An empty phone is rejected before showLoading, so there is no loading indicator to
        // dismiss on this path.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号");
            return;
        }
        Logger.e(this, "phone = " + phone);

        showLoading("请求中...");

        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String tag) {
                // Runs off the UI thread through putAsyncTask; the returned Result is handed to
                // onPostExecute below.
                return RequestAction.getInstance().getRegisterCode(phone);
            }

            @Override
            public void onPostExecute(Serializable param, String tag) {
                // Dismissed first so the indicator clears whether the request succeeded or failed.
                dismissLoading();
                Result result = (Result) param;
                if (result.getCode() == 0) {
                    countDownTime(new CountDownTimer(30 * 1000, 1000) { // 30秒倒计时
                        @Override
                        public void onTick(long l) {
                            // While counting, the button stays disabled and shows the remaining
                            // whole seconds, e.g. 29500 ms left shows "29".
                            btnCode.setEnabled(false);
                            btnCode.setText(l / 1000 + "");
                        }

                        @Override
                        public void onFinish() {
                            // Restores the label and re-enables the button, so a new code can be
                            // requested once the 30 seconds are over.
                            btnCode.setText("获取验证码");
                            btnCode.setEnabled(true);
                        }
                    });

                } else {
                    ToastUtil.show(result.getMsg());
                }
            }
        });

    }

    /**
     * Fields are checked in the order phone, code, password, and only the first empty one is
     * reported.
     */
    public void reqestRegister() {
        final String phone = etPhone.getText().toString();
        final String paw = etPaw.getText().toString();
        final String code = etCode.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号");
            return;
        }

        if (TextUtils.isEmpty(code)) {
            ToastUtil.show("请输入验证码");
            return;
        }

        if (TextUtils.isEmpty(paw)) {
            ToastUtil.show("请输入密码");
            return;
        }

        showLoading("注册中...");

        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String tag) {
                JSONArray jsonArray = new JSONArray();
                // Course numbers equal to "0" are skipped, e.g. courses "0", "12", "7" produce the
                // array ["12","7"].
                for (Course course : BaseApplication.getCurrentUser().getArrFocusCourse()) {
                    if (!"0".equals(course.getNo())) {
                        jsonArray.put(course.getNo());
                    }
                }
                return RequestAction.getInstance().register(phone, paw, code, jsonArray.toString());
            }

            @Override
            public void onPostExecute(Serializable param, String tag) {
                dismissLoading();
                LoginResult result = (LoginResult) param;
                // Both a zero code and a non-null user are required; otherwise only the server
                // message is shown.
                if (result.getCode() == 0 && result.getUser() != null) {
                    // The plain password typed in this form is passed along with the returned
                    // user.
                    LoginBegin.setUserInfo(result.getUser(), paw);// 设置user信息

                    ToastUtil.show("注册成功");

                    if (isTeacher) {
                        TeacherRegisterActivity.invoke(RegisterActivity.this);
                    } else {
                        toActivity(MainActivity.class);
                    }
                    // Finishing removes this screen from the back stack once the next screen has
                    // been opened.
                    finish();
                } else {
                    ToastUtil.show(result.getMsg());
                }
            }
        });

    }
}
