package com.garnoza.ydzikao.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {

    /**
     * Decodes src with the smallest power-of-two sample size that fits maxW x maxH and writes it
     * as JPEG. dest is a file, or a folder (ending with "/" or existing) that gets a new file.
     * Returns the written path, or src itself when it cannot be decoded or written.
     */
    public static String compressBitmap(String src, String dest, int maxW, int maxH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            Logger.e("BitmapUtil", "cannot decode " + src);
            return src;
        }
        int sample = 1;
        while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH)
            sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, opts);
        if (bitmap == null) {
            Logger.e("BitmapUtil", "cannot decode " + src);
            return src;
        }
        OutputStream out = null;
        try {
            File file = new File(dest);
            if (dest.endsWith(File.separator) || file.isDirectory()) {
                file.mkdirs();
                file = File.createTempFile("img_", ".jpg", file);
            } else if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.e("BitmapUtil", "cannot write " + dest + ": " + e);
            return src;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
