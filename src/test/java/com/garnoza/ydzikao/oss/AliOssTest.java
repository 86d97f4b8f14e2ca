/*
 * Exercises the OSS upload and download helpers against the test server, which stands in for the
 * object store. Uploads report through Put or PutList, which keep the outcome in an
 * AtomicReference that the tests poll; downloads report message codes to a main-thread Handler.
 * The tests check what the store received by matching a file's MD5 against the ETag the server
 * logs for the key, and check existence through AliUploadUtil.isExist.
 */
package com.garnoza.ydzikao.oss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.garnoza.ydzikao.ServerTestCase;
import com.garnoza.ydzikao.utils.FileUtil;
import com.garnoza.ydzikao.utils.ali.AliDownloadUtil;
import com.garnoza.ydzikao.utils.ali.AliUploadUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AliOssTest extends ServerTestCase {

    /** Keeps what an upload answered: the PutObjectResult, or the exception of a failure. */
    private static class Put implements OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        /**
         * The SDK callback writes this and the test thread polls it, hence the atomic reference;
         * it stays null until an answer arrives.
         */
        final AtomicReference<Object> out = new AtomicReference<>();

        @Override
        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            out.set(result);
        }

        @Override
        public void onFailure(PutObjectRequest request, ClientException c, ServiceException s) {
            // The client exception wins when both are set, so a local failure such as a missing
            // file shows as a ClientException.
            out.set(c != null ? c : s);
        }
    }

    /** Keeps the keys of a finished uploadsBitmap chain, or "failed". */
    private static class PutList implements AliUploadUtil.UploadListListen {
        final AtomicReference<Object> out = new AtomicReference<>();

        @Override
        public void onSuccess(ArrayList<String> fileResult) {
            out.set(fileResult);
        }

        @Override
        public void onFailure(PutObjectRequest request, ClientException c, ServiceException s) {
            // A failure is kept as the string failed, which a test can tell apart from a key list.
            out.set("failed");
        }
    }

    private static void done(Put put) {
        await(() -> put.out.get() != null);
        // When the answer is not a success, the failure itself becomes the assertion message.
        assertTrue(String.valueOf(put.out.get()), put.out.get() instanceof PutObjectResult);
    }

    /** The MD5 (the ETag) of what the store received under the key. */
    private static String stored(String key) {
        // The trailing space stops oss9/a.jpg from matching oss9/a.jpg_s. The text is taken from
        // after ETag and its quote (6 characters) up to the last character, the closing quote, so
        // a line ending in ETag "AB12" yields AB12. The result is null when the key was never put.
        String head = "OSS put " + key + " ";
        for (String line : server.logLines())
            if (line.startsWith(head)) return line.substring(line.indexOf("ETag \"") + 6, line.length() - 1);
        return null;
    }

    private static File picture(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour saved at full quality gives a valid PNG of exactly w by h in the cache
        // directory.
        b.eraseColor(0xff3366cc);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** A main-thread handler that keeps the message codes it is sent. */
    private static Handler recorder(List<Integer> what) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Codes are kept in arrival order. The tests pass a CopyOnWriteArrayList, which
                // the test thread reads while the main looper adds to it.
                what.add(msg.what);
            }
        };
    }

    private static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits, the form in which the logged ETag is
        // compared.
        for (byte x : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void uploadFileThenExistsAndDeletes() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(f.toPath(), "自考笔记 notes".getBytes("UTF-8"));
        Put put = new Put();
        AliUploadUtil.uploadFile("oss9/notes.txt", f.getAbsolutePath(), put);
        done(put);
        assertEquals(md5(f), stored("oss9/notes.txt"));
        assertTrue(AliUploadUtil.isExist("oss9/notes.txt"));

        AliUploadUtil.delete("oss9/notes.txt");
        await(() -> !AliUploadUtil.isExist("oss9/notes.txt"));
    }

    @Test
    public void uploadBitmapSendsScaledCopy() throws Exception {
        File src = picture("wide.png", 4000, 1000);
        Put put = new Put();
        // 4000 by 1000 must arrive as 1000 by 250, keeping the 4:1 ratio. The copy that was sent
        // is found in the temp image folder by its MD5.
        AliUploadUtil.uploadBitmap("oss9/wide.jpg", src.getAbsolutePath(), put, true);
        done(put);
        String etag = stored("oss9/wide.jpg");
        File sent = null;
        for (File f : new File(FileUtil.TEMP_IMAGE_PATH).listFiles())
            if (md5(f).equals(etag)) sent = f;
        assertNotNull("the scaled copy was sent", sent);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent.getAbsolutePath(), o);
        assertEquals(1000, o.outWidth);
        assertEquals(250, o.outHeight);
        assertTrue(AliUploadUtil.isExist("oss9/wide.jpg"));
    }

    @Test
    public void uploadsBitmapSendsThumbnailAndEachPicture() throws Exception {
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                picture("p0.png", 800, 800).getAbsolutePath(), picture("p1.png", 300, 200).getAbsolutePath()));
        PutList list = new PutList();
        // Keys come from the base key with an index before the extension, so album.jpg gives
        // album_0.jpg and album_1.jpg. With true, the first picture also gets a key ending in _s.
        AliUploadUtil.uploadsBitmap("oss9/album.jpg", paths, list, true);
        // A chain started meanwhile keeps to its own keys and listener.
        PutList other = new PutList();
        AliUploadUtil.uploadsBitmap("oss9/other.jpg", paths, other, false);
        await(() -> list.out.get() != null && other.out.get() != null);
        assertEquals(Arrays.asList("oss9/album_0.jpg", "oss9/album_1.jpg"), list.out.get());
        assertEquals(Arrays.asList("oss9/other_0.jpg", "oss9/other_1.jpg"), other.out.get());
        for (String key : new String[]{"oss9/album_0.jpg_s", "oss9/album_0.jpg", "oss9/album_1.jpg"})
            assertTrue(key, AliUploadUtil.isExist(key));
    }

    @Test
    public void downloadWritesObjectAndTellsHundred() throws Exception {
        List<Integer> what = new CopyOnWriteArrayList<>();
        Handler h = recorder(what);
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ce_2.wav");
        new AliDownloadUtil(RuntimeEnvironment.getApplication()).download("listen/ce_2.wav", dest.getAbsolutePath(), h);
        // Code 100 marks the finished download, and the written bytes must equal the stub file the
        // server serves.
        await(() -> what.contains(100));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/listen/ce_2.wav")), Files.readAllBytes(dest.toPath()));
        // A file that can't be written tells the handler it failed.
        List<Integer> failed = new CopyOnWriteArrayList<>();
        // The target path lies under an existing file, so it cannot be created, and the handler
        // gets -1.
        new AliDownloadUtil(RuntimeEnvironment.getApplication()).download("listen/ce_2.wav", dest.getPath() + "/none.wav", recorder(failed));
        await(() -> failed.contains(-1));
    }

    @Test
    public void missingObjectsFail() throws Exception {
        // A missing local file fails the upload, and the key stays missing on the store.
        Put put = new Put();
        AliUploadUtil.uploadFile("oss9/lost.txt", "/nonexistent/lost.txt", put);
        await(() -> put.out.get() != null);
        assertTrue(String.valueOf(put.out.get()), put.out.get() instanceof ClientException);
        assertFalse(AliUploadUtil.isExist("oss9/lost.txt"));
        // The logged HEAD answered 404 shows that isExist asked the store for the key.
        assertTrue(server.logLines().contains("HTTP HEAD /oss9/lost.txt -> 404"));

        // Downloading a missing object writes nothing and tells the handler it failed.
        List<Integer> what = new CopyOnWriteArrayList<>();
        Handler h = recorder(what);
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.wav");
        new AliDownloadUtil(RuntimeEnvironment.getApplication()).download("listen/none.wav", dest.getAbsolutePath(), h);
        await(() -> !what.isEmpty());
        // The handler gets exactly one code, -1, and the SDK's NoSuchKey error code is logged
        // under the tag ErrorCode.
        assertEquals(Arrays.asList(-1), what);
        assertTrue(ShadowLog.getLogsForTag("ErrorCode").stream().anyMatch(l -> "NoSuchKey".equals(l.msg)));
        assertFalse(dest.exists());
    }
}
