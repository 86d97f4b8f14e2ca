/*
 * Static wrapper around the app's default SharedPreferences. It stores simple flags (first launch,
 * login state, answer display, study alarm), a temporary user id and the current User as Gson
 * JSON. The preferences object is fetched once from the application context and then cached. Every
 * write uses commit(), so it is written to storage on the calling thread before the method
 * returns.
 */
package com.garnoza.ydzikao.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.model.User;

public class SharedPreferenceManager {
    private static SharedPreferences mSharedPreferences;


    /**
     * synchronized so the lazy lookup runs once even when several threads call first; it needs
     * BaseApplication.getAppContext() to be ready.
     */
    private static synchronized SharedPreferences getPreferneces() {

        if (mSharedPreferences == null)
            mSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(BaseApplication.getAppContext());

        return mSharedPreferences;
    }

    /**
     * Defaults to true, so every launch counts as the first until setFirstLaunch stores false.
     */
    public static boolean getFirstLaunch() {
        return getBoolean("firstL", true);
    }

    public static void setFirstLaunch() {
        putBoolean("firstL", false);
    }


    public static void saveUser(User user) {
        putString("user", new Gson().toJson(user));
    }

    public static void removeUser() {
        getPreferneces().edit().remove("user").commit();
    }

    /**
     * A missing or empty entry, or JSON that fails to parse, gives a new empty User instead of an
     * exception.
     */
    public static User getUser() {
        String json = getString("user");
        if (TextUtils.isEmpty(json)) {
            return new User();
        }
        try {
            return new Gson().fromJson(json, User.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new User();
    }

    public static String getTmpUser() {
        return getString("tmpUser");
    }

    public static void setTmpUser(String id) {
        putString("tmpUser", id);
    }

    public static void setShowAnswerType(boolean show) {
        putBoolean("isShowAnswer", show);
    }

    /**
     * Answers are shown unless false has been stored.
     */
    public static boolean getShowAnswerType() {
        return getBoolean("isShowAnswer", true);
    }

    public static void setLearnAlarm(boolean on) {
        putBoolean("learnAlarm", on);
    }

    public static boolean getLearnAlarm() {
        return getBoolean("learnAlarm", false);
    }

    public static void putString(String key, String value) {
        getPreferneces().edit().putString(key, value).commit();
    }

    public static String getString(String key) {
        // Gives null when the key was never written.
        return getPreferneces().getString(key, null);
    }

    public static void putBoolean(String key, Boolean value) {
        getPreferneces().edit().putBoolean(key, value).commit();
    }

    /**
     * Stores a plain int under the caller's key, the same as putInt.
     */
    public static void putUnreadCount(String key, Integer value) {
        getPreferneces().edit().putInt(key, value).commit();
    }

    public static void remove(String key) {
        getPreferneces().edit().remove(key).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferneces().getBoolean(key, defValue);
    }

    private static void putLong(String key, long value) {
        getPreferneces().edit().putLong(key, value).commit();
    }

    private static long getLong(String key) {
        // A missing key gives the current time, not zero.
        return getPreferneces().getLong(key, System.currentTimeMillis());
    }

    public static void putInt(String key, int data) {
        getPreferneces().edit().putInt(key, data).commit();
    }

    public static int getInt(String key) {
        // A missing key gives -1.
        return getPreferneces().getInt(key, -1);
    }


    public static void setIsLogin(boolean isLogin) {
        getPreferneces().edit().putBoolean("isLogin", isLogin).commit();
    }


    /**
     * Defaults to false, so the user counts as logged out until setIsLogin(true) is called.
     */
    public static boolean getIsLogin() {
        return getPreferneces().getBoolean("isLogin", false);
    }


}
