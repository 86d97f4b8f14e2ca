/*
 * Changes the user's password from a form with the old password and the new one typed twice.
 * setPaw checks the fields in order and stops at the first empty one or at a mismatch between the
 * two new entries. It then sends the old and new passwords to RequestAction.resetPaw in the
 * background and closes the screen only when the server returns code 0.
 */
package com.garnoza.ydzikao.business.me;

import android.os.Bundle;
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

public class SetPawActivity extends BaseActivity {

    private Button   btnSet;
    private EditText editPawOld;
    private EditText editPawNew1;
    private EditText editPaw2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_paw);
        setTitle("修改密码");
        editPawOld = findViewById(R.id.editPawOld);
        editPawNew1 = findViewById(R.id.editPawNew1);
        editPaw2 = findViewById(R.id.editPaw2);
        btnSet = findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPaw();
            }
        });
    }

    private void setPaw() {
        final String pawOld = editPawOld.getText().toString();
        final String pawNew = editPawNew1.getText().toString();
        // paw2 is used only for the local match check, so only pawOld and pawNew need to be final
        // for the background task.
        String      paw2    = editPaw2.getText().toString();
        if (TextUtils.isEmpty(pawOld)) {
            ToastUtil.show("请输入原密码");
            return;
        }
        if (TextUtils.isEmpty(pawNew)) {
            ToastUtil.show("请输入新密码");
            return;
        }
        if (TextUtils.isEmpty(paw2)) {
            ToastUtil.show("请输入新密码");
            return;
        }
        // TextUtils.equals compares the exact contents, so "abc" and "abc " count as different and
        // the request is blocked.
        if (!TextUtils.equals(pawNew, paw2)) {
            ToastUtil.show("新密码输入不一致");
            return;
        }
        showLoading("请求中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String token) {
                return RequestAction.getInstance().resetPaw(pawOld, pawNew);
            }

            @Override
            public void onPostExecute(Serializable object, String token) {
                // The dialog is dismissed first, so it is gone whether the change succeeds or
                // fails; the server message is shown in both cases.
                dismissLoading();
                Result result = (Result) object;

                ToastUtil.show(result.getMsg());
                if (result.getCode() == 0) {
                    finish();
                }
            }
        });
    }
}
