/*
 * Posts and removes a single ongoing notification under a fixed id, so each showMessage replaces
 * the previous one and destroy clears it.
 */
package com.garnoza.ydzikao.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garnoza.ydzikao.model.emphasis.CourseEmphasis;

/**
 * The "playing" notification of a course key point's audio.
 */
public class NotificationUtil {

    private static final String CHANNEL_ID = "media";
    /**
     * Shared by showMessage and destroy; reusing the id makes a new key point replace the one
     * shown.
     */
    private static final int NOTIFY_ID = 1001;

    /** Shows "正在播放" with the key point's title; a tap opens cls with the key point as "cer". */
    public static void showMessage(Context context, Class<?> cls, CourseEmphasis ce) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        // Channels exist only from Android O on; creating an existing channel again does not add a
        // second one, so every call may repeat this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "播放", NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra("cer", ce);
        // SINGLE_TOP with CLEAR_TOP brings an existing cls activity back instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0, UPDATE_CURRENT makes the one PendingIntent carry the newest key
        // point extra; IMMUTABLE is only added from M, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("正在播放")
                .setContentText(ce.getTitle())
                .setContentIntent(pi)
                .setOngoing(true);
        // Ongoing notifications cannot be swiped away, so destroy is the way to remove it.
        nm.notify(NOTIFY_ID, builder.build());
    }

    public static void destroy(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancel(NOTIFY_ID);
    }

}
