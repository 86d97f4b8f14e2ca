package com.garnoza.ydzikao.utils;

import android.content.Context;

import com.garnoza.ydzikao.app.BaseApplication;

import java.io.File;

public class FileUtil {

    /**
     * Folder (ending with "/") for the scaled copies of pictures made before an upload: the
     * "image" folder in the app's cache.
     */
    public static final String TEMP_IMAGE_PATH = tempImageDir(BaseApplication.getAppContext());

    private static String tempImageDir(Context context) {
        File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "image").getAbsolutePath() + File.separator;
    }

    /** Creates the app's folders: the temporary image folder and the files folder. */
    public static void makeDir(Context context) {
        mkdirs(new File(TEMP_IMAGE_PATH));
        mkdirs(context.getFilesDir());
    }

    private static void mkdirs(File dir) {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            Logger.e("FileUtil", "cannot create " + dir);
    }

}
