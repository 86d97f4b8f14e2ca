package com.garnoza.ydzikao.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.garnoza.ydzikao.app.BaseApplication;

public class ToastUtil {

    /** Shows msg as a short toast on the main thread; nothing for a null or empty msg. */
    public static void show(final String msg) {
        final Context context = BaseApplication.getAppContext();
        if (TextUtils.isEmpty(msg) || context == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
