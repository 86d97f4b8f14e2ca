package com.garnoza.ydzikao.utils;

import android.util.Log;

public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Tags the line with the simple class name of obj (the binary name for anonymous classes). */
    public static void e(Object obj, String msg) {
        e(tag(obj), msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    private static String tag(Object obj) {
        if (obj == null)
            return "Logger";
        Class<?> c = obj.getClass();
        String name = c.getSimpleName();
        if (name.isEmpty())
            name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        return name;
    }

}
