package com.garnoza.ydzikao.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garnoza.ydzikao.widget.ToastUtil;

public class AppUtilCommon {

    /** Opens the app store page of pkg; says so when no store app is there. */
    public static void launchAppDetail(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("AppUtilCommon", "no market app: " + e);
            ToastUtil.show("未找到应用市场");
        }
    }

}
