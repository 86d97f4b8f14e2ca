/*
 * Downloads objects from the private OSS bucket into local files. The constructor builds the
 * client settings and an STS credential provider once, and each download reuses them. download
 * moves the work onto the shared BaseAsyncTask pool, builds an OSSClient there and starts an
 * asynchronous get. Its completion callback streams the object body into the target file, and the
 * caller learns the outcome only through Handler messages.
 */
package com.garnoza.ydzikao.utils.ali;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads one object from the private bucket to a local file. On success it sends message 100 to
 * the given handler, on failure -1.
 */
public class AliDownloadUtil {
    /**
     * Set in init and reused by every download from this instance.
     */
    ClientConfiguration conf;
    Context context;
    OSSCredentialProvider credentialProvider;
    /**
     * Reassigned by every download call.
     */
    private OSS oss;

    public AliDownloadUtil(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        conf = new ClientConfiguration();
        // 15-second connect and socket timeouts, at most 5 requests at once and 2 retries for a
        // failed request.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        // Temporary credentials come from the app server's STS endpoint, fetched by STSGetter when
        // the SDK asks for them.
        credentialProvider = new STSGetter(URL.HOME_URL + "/oss/getAliTST");
    }

    public void download(String objectKey, String objectPath, Handler ossCallback) {
        BaseAsyncTask.pool.execute(new Runnable() {
            @Override
            public void run() {
                // The client is created inside the pool task rather than in init, one per
                // download.
                oss = new OSSClient(context, URL.ALI_UPLOAD, credentialProvider, conf);

                // 构造下载文件请求
                GetObjectRequest get = new GetObjectRequest(URL.BUCKET_NAME_PRIVATE, objectKey);
                // Progress is only logged; the handler gets no progress messages.
                get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
                    @Override
                    public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                        OSSLog.logDebug("getobj_progress: " + currentSize + "  total_size: " + totalSize, false);
                    }
                });
                // asyncGetObject returns at once; the callbacks run later, after run() has
                // finished.
                oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        File file = new File(objectPath);
                        // Any existing file at objectPath is truncated and overwritten. Both
                        // streams are closed, also when the copy fails.
                        try (FileOutputStream output = new FileOutputStream(file);//下载路径
                             InputStream is = result.getObjectContent()) {
                            // Copies in 2048-byte chunks until read signals the end with -1.
                            byte[] buffer = new byte[2048];
                            int len = 0;
                            while ((len = is.read(buffer)) != -1) {
                                output.write(buffer, 0, len);
                            }
                            is.close();
                            output.close();
                            // Success is sent only after the whole body has been written.
                            ossCallback.sendEmptyMessage(100);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An error while opening, reading or writing also gives -1, and a
                            // partly written file may remain at objectPath.
                            ossCallback.sendEmptyMessage(-1);
                        }
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }
                        // Client and service errors both give -1, so the handler cannot tell them
                        // apart.
                        ossCallback.sendEmptyMessage(-1);
                    }
                });
            }
        });
    }

}
