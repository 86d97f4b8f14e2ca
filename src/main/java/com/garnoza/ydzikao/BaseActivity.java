/*
 * Screens extend this class for a shared title bar, two kinds of loading indicator, tracked
 * background tasks and media picking. Picking spans several calls. takePicture or pickVideo store
 * the callback, the head flag and the camera file in fields. The system answers in
 * onActivityResult under code 3001, 3002 or 3003. The copy or save then runs on a task from
 * putAsyncTask, and its result goes to the stored callback. Only one pick can be pending, because
 * each new pick overwrites pendingCallback.
 */
package com.garnoza.ydzikao;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.utils.BitmapUtil;
import com.garnoza.ydzikao.utils.PermissionUtil;
import com.garnoza.ydzikao.widget.LoadingDialog;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of every screen. setContentView puts the screen's layout under an own title bar, which
 * stays hidden until a title is set (setTitle(null) hides it again). Background tasks and the
 * count-down timer started here are cancelled in onDestroy. Pictures and videos picked here are
 * copied into the app's cache, and the callback gets the local path.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request codes of this class; subclasses use 0, 1, 100 and CONSTANTS.REQUEST_EXAMSETTTING.
     */
    private static final int REQUEST_FOR_RESULT = 3000;
    /**
     * onActivityResult handles only these three media codes. Any other code, REQUEST_FOR_RESULT
     * included, returns right after super, so subclasses handle those codes themselves.
     */
    private static final int REQUEST_ALBUM = 3001;
    private static final int REQUEST_CAMERA = 3002;
    private static final int REQUEST_VIDEO = 3003;

    /**
     * Longest side of a head picture; other pictures keep their size.
     */
    private static final int HEAD_MAX_SIDE = 480;

    /**
     * Called only after a successful copy and never with null. It gets a picture path from
     * takePicture, or the comma-joined string from pickVideo.
     */
    public interface ResultCallback {
        void callback(String info);
    }

    /**
     * Shows the def_head mipmap while loading, for an empty uri and on failure, so a head view
     * never stays blank.
     */
    public DisplayImageOptions displayImageHead = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.def_head)
            .showImageForEmptyUri(R.mipmap.def_head)
            .showImageOnFail(R.mipmap.def_head)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * considerExifParams lets Universal Image Loader turn photos by their EXIF orientation.
     * getOption hands out this same instance.
     */
    private DisplayImageOptions option = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * These views stay null until setContentView(int) runs, which is why the title and loading
     * methods check for null first.
     */
    private View titleBar;
    private TextView tvTitle;
    private TextView tvRight;
    private View pbLoadingInCon;
    /**
     * Keeps the last title even before the bar exists, so setContentView can still apply a title
     * set earlier.
     */
    private CharSequence barTitle;

    /**
     * Holds the tasks that are still running. Each one leaves the list in its onPostExecute, and
     * onDestroy cancels whatever is left.
     */
    private ArrayList<BaseAsyncTask> tasks = new ArrayList<>();
    private CountDownTimer countDownTimer;

    /**
     * This is a single slot for the pending pick. These fields are not saved across recreation, so
     * a new instance sees a null callback and drops the result.
     */
    private ResultCallback pendingCallback;
    private boolean pictureIsHead;
    /**
     * Where the camera is asked to write its photo. onActivityResult reads it later.
     */
    private File cameraFile;

    @Override
    public void setContentView(int layoutResID) {
        // The bar layout becomes the real content root. The screen's own layout is then inflated
        // into its baseContent group with attach set to true.
        View root = getLayoutInflater().inflate(R.layout.base_title_bar_layout, null);
        titleBar = root.findViewById(R.id.baseTitleBar);
        tvTitle = root.findViewById(R.id.baseTvTitle);
        tvRight = root.findViewById(R.id.baseTvRight);
        pbLoadingInCon = root.findViewById(R.id.basePbLoading);
        root.findViewById(R.id.baseTvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getLayoutInflater().inflate(layoutResID, (ViewGroup) root.findViewById(R.id.baseContent), true);
        super.setContentView(root);
        // Applies a title that was set before the bar existed.
        showTitle();
    }

    public void setTitle(String title) {
        setTitle((CharSequence) title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        barTitle = title;
        showTitle();
    }

    private void showTitle() {
        if (titleBar == null) {
            return;
        }
        tvTitle.setText(barTitle);
        // Only null hides the bar. An empty string, for example, leaves the bar visible with no
        // text.
        titleBar.setVisibility(barTitle == null ? View.GONE : View.VISIBLE);
    }

    public void setTitleRightBtn(String text, View.OnClickListener l) {
        if (tvRight == null) {
            return;
        }
        tvRight.setText(text);
        tvRight.setOnClickListener(l);
        // Null or empty text hides the button, but the listener is still attached.
        tvRight.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void showLoading(String msg) {
        LoadingDialog.getInstance().show(getSupportFragmentManager(), msg);
    }

    public void dismissLoading() {
        LoadingDialog.getInstance().dismissAllowingStateLoss();
    }

    public void showLoadingInCon() {
        // Does nothing before setContentView, because the spinner lives in the bar layout.
        if (pbLoadingInCon != null) {
            pbLoadingInCon.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingInCon() {
        if (pbLoadingInCon != null) {
            pbLoadingInCon.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the listener's work on the task pool; its result is delivered only while this screen
     * lives.
     */
    public void putAsyncTask(final BaseAsyncTask.Listenner listenner) {
        // The task is added before it starts, so onDestroy can cancel it even while it is still
        // running.
        final BaseAsyncTask task = new BaseAsyncTask();
        tasks.add(task);
        task.startTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String marks) {
                return listenner.doInBackground(marks);
            }

            @Override
            public void onPostExecute(Serializable serializable, String mark) {
                // The task is removed whether or not the screen still lives, so finished tasks
                // never pile up in the list.
                tasks.remove(task);
                if (!isDestroyed()) {
                    listenner.onPostExecute(serializable, mark);
                }
            }
        });
    }

    public void toActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void toActivityForResult(Class<?> cls) {
        // Uses code 3000, which the media handling below ignores.
        startActivityForResult(new Intent(this, cls), REQUEST_FOR_RESULT);
    }

    /**
     * Starts the timer; a timer started earlier here is cancelled first.
     */
    public void countDownTime(CountDownTimer timer) {
        // Only one timer is tracked, so the older one would otherwise keep ticking with nothing
        // left to cancel it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = timer;
        timer.start();
    }

    public DisplayImageOptions getOption() {
        return option;
    }

    /**
     * Picks a picture from the album (fromAlbum true) or takes one with the camera. head is true
     * for a head picture, which is scaled down to HEAD_MAX_SIDE. The callback gets the local path;
     * a cancelled pick calls nothing.
     */
    public void takePicture(boolean fromAlbum, boolean head, ResultCallback cb) {
        // Stored now because the answer comes later, in onActivityResult.
        pendingCallback = cb;
        pictureIsHead = head;
        if (fromAlbum) {
            Intent it = new Intent(Intent.ACTION_PICK);
            it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            try {
                startActivityForResult(it, REQUEST_ALBUM);
            } catch (ActivityNotFoundException e) {
                // Cleared so that no callback waits for an answer that will never come.
                pendingCallback = null;
                ToastUtil.show("无法打开相册");
            }
        } else {
            // The manifest declares CAMERA, so the camera app may only be started once it is
            // granted.
            PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, new PermissionUtil.Result() {
                @Override
                public void result(boolean result) {
                    if (result) {
                        openCamera();
                    } else {
                        pendingCallback = null;
                        ToastUtil.show("没有相机权限");
                    }
                }
            });
        }
    }

    private void openCamera() {
        // getExternalFilesDir returns null when shared storage is unavailable, so the app cache is
        // used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = localDir();
        }
        // The timestamp gives each shot its own file name.
        cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            try {
                startActivityForResult(it, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                // ActivityNotFoundException is a RuntimeException. It is rethrown so that it skips
                // the retry below and reaches the outer catch.
                throw e;
            } catch (RuntimeException e) {
                // The file:// output is refused (Android 7 on) or fails to convert; the camera then
                // returns only its preview bitmap, which onActivityResult saves into cameraFile.
                it.removeExtra(MediaStore.EXTRA_OUTPUT);
                startActivityForResult(it, REQUEST_CAMERA);
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            pendingCallback = null;
            ToastUtil.show("无法打开相机");
        }
    }

    /**
     * Picks a video; the callback gets "path,thumbPath,title" of the local copy (thumbPath is
     * empty when no frame could be read).
     */
    public void pickVideo(ResultCallback cb) {
        // Held until onActivityResult, just like a picture pick.
        pendingCallback = cb;
        Intent it = new Intent(Intent.ACTION_PICK);
        it.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        try {
            startActivityForResult(it, REQUEST_VIDEO);
        } catch (ActivityNotFoundException e) {
            pendingCallback = null;
            ToastUtil.show("无法打开视频库");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other codes belong to subclasses or to REQUEST_FOR_RESULT.
        if (requestCode != REQUEST_ALBUM && requestCode != REQUEST_CAMERA && requestCode != REQUEST_VIDEO) {
            return;
        }
        // The callback is read and cleared before the result check, so a cancelled pick leaves
        // nothing behind.
        final ResultCallback cb = pendingCallback;
        pendingCallback = null;
        if (resultCode != RESULT_OK || cb == null) {
            return;
        }
        final Uri uri = data == null ? null : data.getData();
        // These are copied into finals because a new pick could overwrite the fields while the
        // task runs.
        final boolean head = pictureIsHead;
        final File shot = cameraFile;
        // Without an output file the camera hands back its preview bitmap under "data".
        Object extra = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
        final Bitmap preview = extra instanceof Bitmap ? (Bitmap) extra : null;
        // The album and the video picker must return a uri. The camera may return none, since it
        // writes to the file.
        if (requestCode != REQUEST_CAMERA && uri == null) {
            return;
        }
        final int code = requestCode;
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String marks) {
                // The video string from copyVideo is returned as it is. Head scaling applies to
                // pictures only.
                if (code == REQUEST_VIDEO) {
                    return copyVideo(uri);
                }
                String path;
                if (code == REQUEST_ALBUM) {
                    // Example: a display name of "IMG_1.PNG" gives "picture_<millis>.png", and a
                    // name with no extension gives ".jpg".
                    path = copyToLocal(uri, "picture_" + System.currentTimeMillis() + extension(displayName(uri), ".jpg"));
                } else if (shot != null && shot.length() > 0) {
                    path = shot.getAbsolutePath();
                } else {
                    // Otherwise the preview bitmap is saved into that same file. The result is
                    // null when there is no preview or no file.
                    path = preview == null || shot == null ? null : saveJpeg(preview, shot);
                }
                if (path != null && head) {
                    // The path now points at the scaled copy in localDir.
                    path = BitmapUtil.compressBitmap(path, localDir() + File.separator, HEAD_MAX_SIDE, HEAD_MAX_SIDE);
                }
                return path;
            }

            @Override
            public void onPostExecute(Serializable serializable, String mark) {
                // Null covers every failure: unreadable content, a failed save or a failed
                // scaling. This onPostExecute runs only while the screen lives.
                if (serializable == null) {
                    ToastUtil.show("读取文件失败");
                } else {
                    cb.callback((String) serializable);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every permission answer to PermissionUtil, the helper that takePicture uses to
        // request CAMERA.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Cancels the tasks still listed. Their results would be skipped anyway, because the
        // screen is destroyed.
        for (BaseAsyncTask task : tasks) {
            task.cancelTask();
        }
        tasks.clear();
        // Cancelled here so the timer stops ticking after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private File localDir() {
        // getExternalCacheDir is null when shared storage is unavailable, so the internal cache is
        // used instead.
        File dir = getExternalCacheDir();
        return dir == null ? getCacheDir() : dir;
    }

    /**
     * Copies the content behind uri into the cache under the given name; null when it can't be
     * read.
     */
    private String copyToLocal(Uri uri, String name) {
        // The target file is only created once the source stream opens.
        File file = new File(localDir(), name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            // Copies in 8 KB chunks until read returns -1.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            // Removes a partly written copy so that no broken file stays in the cache.
            file.delete();
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    private String copyVideo(Uri uri) {
        // Read once and used for both the extension and the title.
        String name = displayName(uri);
        String local = "video_" + System.currentTimeMillis();
        // Example: "Clip.MOV" is copied as "video_<millis>.mov".
        String path = copyToLocal(uri, local + extension(name, ".mp4"));
        if (path == null) {
            return null;
        }
        String thumbPath = "";
        Bitmap thumb;
        try {
            // MINI_KIND asks the platform for a small frame. A null result leaves thumbPath empty.
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            // A video the platform can't read has no frame to show.
            thumb = null;
        }
        if (thumb != null) {
            // Shares the video's base name, so the frame is saved as "video_<millis>_thumb.jpg".
            String saved = saveJpeg(thumb, new File(localDir(), local + "_thumb.jpg"));
            if (saved != null) {
                thumbPath = saved;
            }
        }
        String title = name == null ? "" : name;
        // Checking for a dot above index 0 keeps a name that starts with a dot, such as ".mp4",
        // unchanged. "a.b.mp4" becomes "a.b".
        if (title.lastIndexOf('.') > 0) {
            title = title.substring(0, title.lastIndexOf('.'));
        }
        // The three parts are joined with commas, so the title must not hold any.
        title = title.replace(",", " ").trim();
        // Example: the name ",.mp4" becomes "," and then empty after the replace and trim, so
        // "video_<millis>" is used.
        if (title.isEmpty()) {
            title = local;
        }
        // The parts split back apart at the two commas, and the middle part can be empty.
        return path + "," + thumbPath + "," + title;
    }

    private String displayName(Uri uri) {
        String name = null;
        // Only content uris can be queried for a display name.
        if ("content".equals(uri.getScheme())) {
            Cursor c = null;
            try {
                // Asks only for the DISPLAY_NAME column and reads it from the first row.
                c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            } catch (RuntimeException e) {
                name = null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // Falls back to the last path segment, such as "clip.mp4" in a file uri.
        return TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name;
    }

    private static String extension(String name, String def) {
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // Example: "a.JPG" gives ".jpg". "a." and ".jpg" fall back to def, because the dot is
            // last or first.
            if (dot > 0 && dot < name.length() - 1) {
                return name.substring(dot).toLowerCase();
            }
        }
        return def;
    }

    private static String saveJpeg(Bitmap bitmap, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90. A refused compress returns null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            close(out);
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                // A failed close is ignored, so cleanup never hides the outcome that was already
                // returned.
                c.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
