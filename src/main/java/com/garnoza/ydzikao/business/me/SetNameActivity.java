/*
 * Edits one text value passed in by the caller and, for request code 1, saves it as the user's
 * nickname. invoke puts the title, code and starting text in the intent and starts the screen for
 * a result under that code. The save button in the title bar sends the text to the server, and on
 * success the screen returns it as the "nickName" extra with RESULT_OK, which
 * PersonInfoActivity.onActivityResult reads.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

public class SetNameActivity extends BaseActivity {
    EditText editText;
    public static void invoke(Activity context,String title,int code,String nickName) {
        Intent intent = new Intent(context, SetNameActivity.class);
        // A null title is rejected before launch, so onCreate always has a title to show.
        if (title==null){
            throw new NullPointerException("标题不能为空");
        }
        intent.putExtra("code",code);
        intent.putExtra("title", title);
        intent.putExtra("hint",nickName);
        context.startActivityForResult(intent,code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_name);
        setTitle(getIntent().getStringExtra("title"));
        editText= findViewById(R.id.et);
        editText.setText(getIntent().getStringExtra("hint"));
        setTitleRightBtn("保存",new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Only code 1 triggers a request; for any other code the save button does nothing.
                if (getIntent().getIntExtra("code",0)==1){
                    requestSetNickName(editText.getText().toString());
                }
            }
        });
    }

    /**
     * 设置昵称
     */
    private void requestSetNickName(final String nickName) {
        // Empty input is caught here, before any network call.
        if(TextUtils.isEmpty(nickName)){
            ToastUtil.show("请输入昵称");
            return;
        }
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String token) {
                return RequestAction.getInstance().updateUserNickName(nickName);
            }
            @Override
            public void onPostExecute(Serializable object, String token) {
                Result result = (Result) object;
                // On failure the screen stays open with the entered text so the user can retry;
                // the server message is shown either way.
                if (result.getCode()==0){
                    Intent intent=new Intent();
                    intent.putExtra("nickName",nickName);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                ToastUtil.show(result.getMsg());
                dismissLoading();
            }
        });
    }

}
