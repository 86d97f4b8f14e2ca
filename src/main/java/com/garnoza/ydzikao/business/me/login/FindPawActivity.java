/*
 * Resets a forgotten password by phone. The code button calls getMsgCode, which asks the server to
 * send a verification code and, on success, holds the button in a 30-second countdown. The set
 * button calls requestSetPaw, which checks the four fields, sends phone, new password and code,
 * and closes the screen on success. Both requests go through putAsyncTask with a loading indicator
 * that onPostExecute dismisses.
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
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

public class FindPawActivity extends BaseActivity {
    EditText editPhone, editCode, editPaw, editPaw2;
    Button btnCode, btnSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_paw);
        setTitle("忘记密码");
        editPhone = findViewById(R.id.editPhone);
        editCode = findViewById(R.id.editCode);
        editPaw = findViewById(R.id.editPaw);
        editPaw2 = findViewById(R.id.editPaw2);
        btnCode = findViewById(R.id.btnCode);
        btnSet = findViewById(R.id.btnSet);

        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMsgCode();
            }
        });
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSetPaw();
            }
        });
    }

    public void getMsgCode() {
        final String phone = editPhone.getText().toString();
        // An empty phone number stops here, before any loading indicator or request starts.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("请输入手机号");
            return;
        }
        showLoading("请求中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String s) {
                return RequestAction.getInstance().getRetrieveCode(phone);
            }

            @Override
            public void onPostExecute(Serializable result, String error) {
                dismissLoading();
                Result result1 = (Result) result;
                if (result1.getCode() == 0) {
                    // Code 0 means the code was sent; the timer then ticks once a second for 30
                    // seconds.
                    countDownTime(new CountDownTimer(30000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Each tick disables the button and shows the whole seconds left: with
                            // 29600 ms remaining, 29600 / 1000 = 29.
                            btnCode.setEnabled(false);
                            btnCode.setText(millisUntilFinished / 1000 + "");
                        }

                        @Override
                        public void onFinish() {
                            // Puts back the label and enables the button so that another code can
                            // be requested.
                            btnCode.setText("获取验证码");
                            btnCode.setEnabled(true);
                        }
                    });
                } else {
                    ToastUtil.show(result1.getMsg());
                }
            }
        });
    }

    public void requestSetPaw() {
        final String phone = editPhone.getText().toString();
        final String paw = editPaw.getText().toString();
        final String paw2 = editPaw2.getText().toString();
        final String code = editCode.getText().toString();
        // The checks run in the order phone, code, password, match, and the first one that fails
        // shows its prompt and returns. An empty confirmation fails only at the match check,
        // because the password is already known to be non-empty.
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

        if (!TextUtils.equals(paw, paw2)) {
            ToastUtil.show("两次输入密码不一致");
            return;
        }
        showLoading("请求中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String s) {
                return RequestAction.getInstance().resetPawByCode(phone, paw, code);
            }

            @Override
            public void onPostExecute(Serializable result, String error) {
                dismissLoading();
                Result result1 = (Result) result;
                // Only code 0 closes the screen; any other code keeps what was typed and shows the
                // server's message.
                if (result1.getCode() == 0) {
                    finish();
                    ToastUtil.show("设置成功");
                } else {
                    ToastUtil.show(result1.getMsg());
                }
            }
        });

    }
}
