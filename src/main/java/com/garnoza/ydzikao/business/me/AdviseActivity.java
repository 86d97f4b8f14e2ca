/*
 * Collects suggestion text and an optional email, checks them on the button tap, then sends them
 * through a background task. A loading dialog covers the request. The server's message is always
 * shown as a toast, and the screen closes only when the result code is 0.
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
import com.garnoza.ydzikao.widget.LoadingDialog;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdviseActivity extends BaseActivity
{
    EditText et=null;
    EditText etMail=null;

    /**
     * Opens the screen directly, with no login check.
     */
    public static void invoke(Activity activity)
    {
        activity.startActivity(new Intent(activity, AdviseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_proposal);
        setTitle("我的建议");
        et=findViewById(R.id.etP);
        etMail=findViewById(R.id.etMail);
        findViewById(R.id.btnCommit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String con=et.getText().toString();
                // Empty content stops here with a toast, so no request is sent.
                if(TextUtils.isEmpty(con))
                {
                    ToastUtil.show("请输入内容");
                    return;
                }
                String mail=etMail.getText().toString();
                // The email is optional. An empty field skips the format check, and any other
                // value must pass isMail.
                if (!mail.isEmpty()&&!isMail(mail))
                {
                    ToastUtil.show("请输入正确邮箱");
                    return;
                }
                commitData(con,mail);
            }
        });
    }

    /**
     * Requires the whole string to match: word characters joined by - + or ., then @, a domain of
     * word parts joined by - or ., and at least one dot suffix. For example, "a.b@x-y.com" passes,
     * while "a@b" fails because nothing follows a dot after the @.
     */
    private boolean isMail(String email)
    {
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher m = p.matcher(email);
        return m.matches();

    }

    /**
     * The request runs in doInBackground through putAsyncTask, and onPostExecute handles the
     * result. The typed text stays in place on failure, so the user can retry.
     */
    private void commitData(final String con, final String email)
    {
        LoadingDialog.getInstance().show(getSupportFragmentManager(),"正在提交建议...");
        putAsyncTask(new BaseAsyncTask.Listenner()
        {
            @Override
            public void onPostExecute(Serializable result, String mark)
            {
                // The server message is shown and the dialog dismissed before the code is checked,
                // so both happen on success and on failure.
                Result sr=(Result)result;
                ToastUtil.show(sr.getMsg());
                LoadingDialog.getInstance().dismiss();
                if(sr.getCode()==0)
                {
                    AdviseActivity.this.finish();
                }
            }

            @Override
            public Serializable doInBackground(String mark)
            {
                return RequestAction.getInstance().commitAdvice(con,email);
            }
        });
    }
}
