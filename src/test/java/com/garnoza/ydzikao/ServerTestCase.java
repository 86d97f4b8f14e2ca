package com.garnoza.ydzikao;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against one server stand-in for the whole test run, each test
 * with a fresh user, session and preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerTestCase.NumericAddresses.class)
public abstract class ServerTestCase {
    /**
     * Robolectric answers InetAddresses.isNumericAddress by resolving the name, so "localhost" would
     * pass for an IP address and the OSS SDK would address it as one; as on a device, only literals
     * are.
     */
    @Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
    public static class NumericAddresses {
        @Implementation
        protected static InetAddress parseNumericAddressNoThrow(String address) {
            try {
                return address.matches("[0-9.]+|.*:.*") ? InetAddress.getByName(address) : null;
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

    protected static Backend server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = Backend.start(0);
        }
        URL.HOME_URL = server.url();
        // The object store answers under a host name, which the OSS SDK takes as the bucket's domain.
        URL.ALI_UPLOAD = server.url().replace("127.0.0.1", "localhost");
        HttpReq.setSessionId(null);
        BaseApplication.setUser(null);
        // The app keeps its preferences and a refresh flag in statics: each test starts afresh.
        Field preferences = SharedPreferenceManager.class.getDeclaredField("mSharedPreferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        MainActivity.isRefresh = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, where background tasks post their results, until the condition holds. */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }
}
