/*
 * Settings screen that offers a password change, an update check and logout, and shows the
 * installed version as "V" plus PackageInfo.versionName. invoke opens it only when
 * LoginBegin.isLoginDialog returns true. Logout asks for confirmation and calls the server in the
 * background. It then replaces the stored user info with a new User and returns to MainActivity.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.VersionManager;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.model.User;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

public class SettingActivity extends BaseActivity{
    TextView tvVersion;
    public static void invoke(Activity context) {
        // When isLoginDialog returns false, nothing is started here.
        if (LoginBegin.isLoginDialog(context)) {
            Intent intent = new Intent(context, SettingActivity.class);
            context.startActivityForResult(intent, 0);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("设置");
        tvVersion= findViewById(R.id.tvVersion);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("V"+packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        initClick();
    }

    private void initClick(){
        findViewById(R.id.llSetPaw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(SetPawActivity.class);
            }
        });
        findViewById(R.id.llUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback dismisses the loading dialog in both outcomes; the up-to-date toast
                // appears only when show is false.
                showLoading("请求中...");
                new VersionManager().checkAppUpdate(SettingActivity.this, new VersionManager.ChackCallback() {
                    @Override
                    public void onUpdate(boolean show) {
                        if(!show){
                            ToastUtil.show("已是最新版本");
                        }
                        dismissLoading();
                    }
                });
            }
        });
        findViewById(R.id.llLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.instance().showDialogConfirm(SettingActivity.this, "退出账号", "确定要退出账号么？", "取消","确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog reports the pressed button through the view's tag; only the
                        // 确定 tag, matching the confirm label passed above, leads to logout.
                        if("确定".equals(v.getTag())){
                            logout();
                        }

                    }
                });
            }
        });

    }

    /**
     * 退出登录
     */
    private void logout(){
        showLoading("请求中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String token) {
                return RequestAction.getInstance().logout();

            }
            @Override
            public void onPostExecute(Serializable object, String token) {
                // The server result is not inspected: the local user data is reset and
                // MainActivity opened whatever the request returned.
                dismissLoading();
                LoginBegin.setUserInfo(new User(),"");
                toActivity(MainActivity.class);
            }
        });
    }
}
