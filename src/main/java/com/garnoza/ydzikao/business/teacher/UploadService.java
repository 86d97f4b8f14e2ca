/*
 * Uploads the videos of a submitted course in the background and reports each one's progress and
 * outcome by posting its UploadItem on EventBus. onHandleIntent reads the "items" list and the
 * "infoId" returned by the course info request. It moves the service to the foreground, then
 * passes each item in list order to uploadInfo, which sends a multipart request through
 * UploadUtils. Each callback writes progress and uploadStatus into the item before posting it, so
 * subscribers can find the row by arrIndex.
 */
package com.garnoza.ydzikao.business.teacher;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.JsonParser;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.utils.UploadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class UploadService extends IntentService {

    public UploadService() {
        super("UploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    BaseAsyncTask bat = new BaseAsyncTask();

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // The extra is written by VideoCourseEditActivity as an ArrayList of UploadItem, which
            // is why this unchecked cast holds.
            ArrayList<UploadItem> items = (ArrayList<UploadItem>) intent.getSerializableExtra("items");
            if (items != null) {
                // If the infoId extra is missing, it defaults to 0.
                int infoId = intent.getIntExtra("infoId", 0);
                // The foreground notification is set up once before the loop, and only on Android
                // O and later.
                forgroundSet();
                for (UploadItem item : items) {
                    uploadInfo(item, infoId);
                }
            }
        }
        Logger.e(this, "onHandelr=......");
    }


    public void uploadInfo(final UploadItem item, int infoId) {
        // Every value is wrapped in a one-element list by getList. The same local path goes under
        // both the filePhoneLocalPath key and the file key.
        Map<String, List<String>> params = new HashMap<>();
        params.put("videoInfoId", getList(infoId + ""));
        params.put("title", getList(item.title));
        params.put("filePhoneLocalPath", getList(item.path));
        params.put("file", getList(item.path));
        UploadUtils.uploadFile(URL.HOME_URL + "/teacher/uploadCourseVideo", params, new UploadUtils.UCallback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    Logger.e("Upload result=", body);
                    Result result = JsonParser.parse(body, Result.class);
                    // A nonzero code marks the item -1 (failed) and a zero code marks it 1 (done).
                    // Both branches post the item so its row leaves the uploading state.
                    if(result.getCode()!=0){
                        item.uploadStatus =-1;
                        EventBus.getDefault().post(item);
                    }else {
                        item.uploadStatus =1;
                        EventBus.getDefault().post(item);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    item.uploadStatus = -1;
                    EventBus.getDefault().post(item);
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                // A request that never got an answer marks the item failed too.
                item.uploadStatus = -1;
                EventBus.getDefault().post(item);
            }


            @Override
            public void onUIProgress(int progress) {
                // Every progress tick resets the status to 0 (uploading) and reposts the item with
                // the new progress value.
                item.progress = progress;
                item.uploadStatus = 0;
                EventBus.getDefault().post(item);
            }
        });
    }

    /**
     * Copies the varargs into a raw ArrayList, for example getList("7") gives a list holding "7".
     */
    public ArrayList getList(String... values) {
        ArrayList arrayList = new ArrayList();
        for (String value : values) {
            arrayList.add(value);
        }
        return arrayList;
    }

    public void forgroundSet() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates a high-importance channel under a fixed id, then starts the foreground with
            // notification id 1 built from an empty builder.
            String CHANNEL_ID = "ydzikao001";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "易懂自考正在上传中。。。",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
            startForeground(1, builder.build());
        }
    }
}
