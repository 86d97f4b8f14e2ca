/*
 * Asks for runtime permissions that are not yet granted and reports one combined yes/no through a
 * caller-supplied Result. requestPermissions keeps the callback and the list of missing
 * permissions in static fields. The activity must pass its permission result to
 * onRequestPermissionsResult, which removes each granted permission, reports true only if none
 * remain, and then drops the callback. Request code 100 links the two calls, and a second request
 * replaces the state of one still pending.
 */
package com.garnoza.ydzikao.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public abstract class PermissionUtil {
    public interface Result {
        void result(boolean result);
    }

    static Result result;
    static ArrayList<String> perms = new ArrayList<>();

    /**
     * Returns false for an empty array, which is what a cancelled request delivers; otherwise true
     * only if every entry is granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //如果有的权限需要申请，其他拒绝无视。result返回同时申请权限的结果，如果有一个拒绝false，全部允许true
    public static void requestPermissions(Activity context, String[] permissions, Result result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Kept in static fields because the answer arrives later, in a separate call to
            // onRequestPermissionsResult.
            PermissionUtil.result = result;
            perms.clear();
            for (String p : permissions) {
                if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(p);
                }
            }
            // Only the missing permissions are asked for, under request code 100, which
            // onRequestPermissionsResult checks.
            if (perms.size() > 0) {
                String[] per = new String[perms.size()];
                perms.toArray(per);
                ActivityCompat.requestPermissions(context, per, 100);
            }
            // When everything is already granted no dialog is shown, so the callback gets true at
            // once; otherwise it waits for the result.
            if (PermissionUtil.result != null && perms.isEmpty()) {
                PermissionUtil.result.result(true);
            }
        } else {
            // Below API 23 permissions are granted at install time, so the answer is always true.
            if (result != null) {
                result.result(true);
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        if (requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the arrays are absent or differ in length nothing is removed, so the answer is
            // false unless perms was already empty.
            if (permissions != null && grantResults != null && grantResults.length == permissions.length) {
                int index = 0;
                for (String p : permissions) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        perms.remove(p);
                    }
                    index++;
                }
            }
            if (result != null) {
                if (perms.isEmpty()) {
                    result.result(true);
                } else {
                    result.result(false);
                }
            }
            // Cleared so a later result with code 100 calls no stale callback.
            result = null;
        }
    }

}
