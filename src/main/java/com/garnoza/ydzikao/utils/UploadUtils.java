/*
 * Posts a multipart form to a URL with OkHttp and reports progress and the outcome through a
 * UCallback. Each map entry becomes one form part per value: values under the key "file" are local
 * paths sent as file parts, and values under any other key are sent as text fields. The body is
 * wrapped by ProgressHelper so that byte counts reach onUIProgress as a whole percentage. The call
 * is enqueued, so failure or response arrives asynchronously after uploadFile has returned.
 */
package com.garnoza.ydzikao.utils;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadUtils {
    public interface UCallback {
        void onFailure(Call call, IOException e);

        void onResponse(Call call, Response response);

        void onUIProgress(int progress);
    }

    public static void uploadFile(String url, Map<String, List<String>> files, final UCallback callback) {
        // A new client is built for every upload.
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        for (Map.Entry<String, List<String>> entry : files.entrySet()) {
            String name = entry.getKey();
            List<String> values = entry.getValue();
            for (String p : values) {
                // Only the exact key "file" is treated as paths; each path becomes a part named
                // "file" carrying the file's base name and no media type.
                if (name.equals("file")) {
                    File file = new File(p);
                    builder.addFormDataPart(name, file.getName(),
                            RequestBody.create(file, null));
                } else {
                    builder.addFormDataPart(name, p);
                }
            }
        }
        MultipartBody requestBody = builder.build();
        // The wrapper reports bytes written as the body is sent.
        RequestBody progressRequestBody = ProgressHelper.withProgress(requestBody, new ProgressUIListener() {
            @Override
            public void onUIProgressStart(long totalBytes) {
                super.onUIProgressStart(totalBytes);
                Logger.e("TAG", "onUIProgressStart:" + totalBytes);
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                Logger.d("TAG", "=============start===============");
                Logger.d("TAG", "numBytes:" + numBytes);
                Logger.d("TAG", "totalBytes:" + totalBytes);
                Logger.d("TAG", "percent:" + percent);
                Logger.d("TAG", "speed:" + speed);
                Logger.d("TAG", "============= end ===============");
                if (callback != null) {
                    // percent is scaled by 100 and truncated, so 0.456 becomes 45.
                    callback.onUIProgress((int) (100 * percent));
                }
            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();
                Logger.d("TAG", "onUIProgressFinish:");
            }
        });
        requestBuilder.post(progressRequestBody);
        Call call = client.newCall(requestBuilder.build());
        // Both outcomes are forwarded to the callback; the response is passed on unread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("TAG", "=============onFailure===============");
                e.printStackTrace();
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.d("TAG", "=============onResponse===============");
                Logger.d("TAG", "request headers:" + response.request().headers());
                Logger.d("TAG", "response headers:" + response.headers());
                callback.onResponse(call, response);
            }
        });
    }
}
