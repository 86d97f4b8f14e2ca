/*
 * Uploads local files and images to the public OSS bucket through one lazily built static client,
 * and deletes or checks objects there. uploadFile runs a blocking put on the BaseAsyncTask pool.
 * uploadBitmap may recompress the image and then starts an asynchronous put. uploadsBitmap chains
 * uploadBitmap calls so that files go up one after another under keys made by resetObjKey. delete
 * and isExist use the static client directly, so an upload must have created it first.
 */
package com.garnoza.ydzikao.utils.ali;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.BitmapUtil;
import com.garnoza.ydzikao.utils.FileUtil;
import com.garnoza.ydzikao.utils.Logger;

import java.util.ArrayList;

/**
 * One shared client, created from the application context on the first upload. Each uploadsBitmap
 * call keeps its own chain callback, so chains running at once don't mix.
 */
public class AliUploadUtil {
    /**
     * Null until the first upload calls init; delete and isExist do not create it.
     */
    static private OSS oss;

    /**
     * Same timeouts, concurrency and retry limits as the downloader, with credentials from
     * STSGetter.
     */
    private static void init(Context context) {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        OSSCredentialProvider credentialProvider = new STSGetter(URL.HOME_URL + "/oss/getAliTST");
        oss = new OSSClient(context, URL.ALI_UPLOAD, credentialProvider, conf);
    }

    public static void uploadFile(final String objectKey, final String objectPath, final OSSCompletedCallback<PutObjectRequest, PutObjectResult> ossCallback) {
        BaseAsyncTask.pool.execute(new Runnable() {
            @Override
            public void run() {
                PutObjectRequest put = new PutObjectRequest(URL.BUCKET_NAME, objectKey, objectPath);
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                    }
                });
                // Built on first use from the application context.
                if (oss == null) {
                    init(BaseApplication.getAppContext());
                }
                try {
                    // putObject blocks this pool thread until the upload ends, and the callback
                    // then runs on the same thread.
                    PutObjectResult result = oss.putObject(put);
                    ossCallback.onSuccess(put, result);
                } catch (ClientException e) {
                    // Only one of the two exception arguments is non-null.
                    ossCallback.onFailure(put, e, null);
                } catch (ServiceException e) {
                    ossCallback.onFailure(put, null, e);
                }
            }
        });


    }

    public static void uploadBitmap(final String objectKey, String objectPath,
                                    OSSCompletedCallback<PutObjectRequest, PutObjectResult> ossCallback,
                                    boolean needclean) {
        // With needclean the image is first recompressed into FileUtil.TEMP_IMAGE_PATH with 1920
        // by 1920 limits on the caller's thread, and the path that compressBitmap returns is
        // uploaded; otherwise the original file goes up.
        String pathTmp = needclean ? BitmapUtil.compressBitmap(objectPath, FileUtil.TEMP_IMAGE_PATH, 1920, 1920) : objectPath;
        PutObjectRequest put = new PutObjectRequest(URL.BUCKET_NAME, objectKey, pathTmp);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });
        if (oss == null) {
            init(BaseApplication.getAppContext());
        }
        // Returns at once; ossCallback runs when the put finishes.
        oss.asyncPutObject(put, ossCallback);
    }

    /**
     * Uploads filePaths in list order, one at a time, and file i goes under resetObjKey(objKey,
     * i), so "img.jpg" gives "img_0.jpg", "img_1.jpg" and so on. The list must not be empty, since
     * file 0 is read unconditionally.
     */
    public static void uploadsBitmap(final String objKey, final ArrayList<String> filePaths,
                                     final UploadListListen ossCallback,
                                     boolean clean) {
        final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            // index counts finished uploads and list collects their keys, in this callback object
            // alone.
            int index = 0;
            ArrayList<String> list = new ArrayList<>();

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The key is rebuilt from index rather than taken from the request.
                String keyTmp = resetObjKey(objKey, index);
                Logger.e(this, "上传成功 = " + keyTmp);
                list.add(keyTmp);
                index++;
                // With two paths, the first success makes index 1 and starts file 1; the second
                // makes index 2, equal to the size, and reports both keys. Reusing this callback
                // is what keeps the uploads strictly one at a time.
                if (index == filePaths.size()) {
                    ossCallback.onSuccess(list);
                } else {
                    String nextKey = resetObjKey(objKey, index);
                    Logger.e(this, "开始上传 = " + nextKey);
                    // Files after the first are always recompressed.
                    uploadBitmap(nextKey, filePaths.get(index), this, true);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The caller is told first, then the keys already uploaded in this chain are
                // deleted asynchronously; the failed file is not in list.
                ossCallback.onFailure(request, clientException, serviceException);
                for (String p : list) {
                    delete(p);
                }
            }
        };
        // The first file is also uploaded as a 180 by 180 copy under its key plus "_s", such as
        // "img_0.jpg_s", before the chain starts; if that put fails, the chain never starts.
        if (clean) {
            //本文件裁剪用于头像
            String path = BitmapUtil.compressBitmap(filePaths.get(0), FileUtil.TEMP_IMAGE_PATH, 180, 180);
            // needclean is false because this copy is already compressed.
            uploadBitmap(resetObjKey(objKey, 0) + "_s", path, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // After the small copy succeeds, the chain starts at file 0 just as it does
                    // without clean.
                    uploadBitmap(resetObjKey(objKey, 0), filePaths.get(0), callback, true);
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    ossCallback.onFailure(request, clientException, serviceException);
                }
            }, false);
        } else {
            uploadBitmap(resetObjKey(objKey, 0), filePaths.get(0), callback, true);
        }
    }

    /**
     * Splits on dots and uses only the first two pieces. "a.jpg" with index 2 gives "a_2.jpg", and
     * "a.b.jpg" gives "a_2.b". A key without a dot throws on parts[1].
     */
    private static String resetObjKey(String objKey, int index) {
        String[] parts = objKey.trim().split("\\.");
        return parts[0] + "_" + index + "." + parts[1];
    }

    /**
     * Runs asynchronously, and its outcome is only logged.
     */
    public static void delete(String objectKey) {
        // 创建指定删除文件的请求
        DeleteObjectRequest delete = new DeleteObjectRequest(URL.BUCKET_NAME, objectKey);
        // 异步删除指定文件
        oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                Log.d("asyncCopyAndDelObject", objectKey + "delete success!");
            }

            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Blocks until the bucket answers; any client or service error also gives false, so "absent"
     * and "could not check" look the same.
     */
    public static boolean isExist(String objKey) {
        boolean exist = false;
        try {
            exist = oss.doesObjectExist(URL.BUCKET_NAME, objKey);
        } catch (ClientException e) {
            e.printStackTrace();
            return false;
        } catch (ServiceException e) {
            // 服务异常
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("RequestId", e.getRequestId());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());
            return false;
        }
        if (exist) {
            //object存在
            return true;
        }
        return false;
    }

    /**
     * onSuccess gets the uploaded keys in file order; onFailure gets the request that failed.
     */
    public interface UploadListListen {
        void onSuccess(ArrayList<String> fileResult);

        void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException);
    }


}
