package com.garnoza.ydzikao;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoza.ydzikao.app.AppUtil;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.model.User;
import com.garnoza.ydzikao.model.home.LoginResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        URL.WX_API = server.url();
        // The object store answers under a host name, which the OSS SDK takes as the bucket's domain.
        URL.ALI_UPLOAD = server.url().replace("127.0.0.1", "localhost");
        HttpReq.setSessionId(null);
        BaseApplication.setUser(null);
        // The app keeps its preferences, the shared loading dialog and a refresh flag in statics,
        // which a new process starts without: so does each test.
        clearStatic(SharedPreferenceManager.class, "mSharedPreferences");
        clearStatic(LoadingDialog.class, "loading");
        MainActivity.isRefresh = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets the background tasks that a test started end and deliver, so none reaches the next test. */
    @After
    public void drainBackgroundTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BaseAsyncTask.pool;
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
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

    /** Builds, creates, starts and resumes the activity with the intent (null: none). */
    protected static <T extends Activity> T open(Class<T> cls, Intent it) {
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    /** Opens MainActivity with the intent (null: none), the agreement already accepted. */
    protected static ActivityController<MainActivity> main(Intent it) {
        SharedPreferenceManager.putBoolean("isShowAgreement" + AppUtil.getVersionCode(RuntimeEnvironment.getApplication()), false);
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    /** Waits until the activity has started another, then takes that intent. */
    protected static Intent next(Activity a) {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The text of the latest toast. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user the app holds now. */
    protected static User user() {
        return BaseApplication.getCurrentUser();
    }

    /** The view with the id in a View, an Activity or a Dialog. */
    protected static View find(Object in, int id) {
        return in instanceof View ? ((View) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
    }

    /** Clicks the view with the id in a View, an Activity or a Dialog. */
    protected static void click(Object in, int id) {
        find(in, id).performClick();
    }

    /** Types the text into the EditText with the id in a View, an Activity or a Dialog. */
    protected static void type(Object in, int id, String text) {
        ((EditText) find(in, id)).setText(text);
    }

    /** The text of the TextView with the id in a View, an Activity or a Dialog. */
    protected static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    /** Presses the button of the latest dialog that has the label (the left one, else the right one). */
    protected static void press(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView left = d.findViewById(R.id.tvLeft);
        (label.equals(left.getText().toString()) ? left : d.findViewById(R.id.tvRight)).performClick();
    }

    /** Row i of a list (headers not counted, -1 the last header), made by the list's own adapter. */
    protected static View row(ListView lv, int i) {
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
    }

    /** The rows of a list, headers and footers not counted. */
    protected static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** How many requests for the path the server has logged. */
    protected static int requests(String path) {
        int n = 0;
        for (String line : server.logLines()) n += line.contains(" " + path + " ") ? 1 : 0;
        return n;
    }

    /** Logs in through LoginBegin as the login screen does; true on success. */
    protected static boolean loginSucceeds(String phone, String password) {
        final Boolean[] ok = new Boolean[1];
        new LoginBegin(phone, password, (success, msg) -> ok[0] = success).asyncLogin();
        await(() -> ok[0] != null);
        return ok[0];
    }

    /** Logs in through LoginBegin with the password 123456, which must succeed. */
    protected static void login(String phone) {
        assertTrue(loginSucceeds(phone, "123456"));
    }

    /** The last SMS code the server sent to the phone. */
    protected static String smsCode(String phone) {
        String last = server.logLines().stream().filter(l -> l.startsWith("SMS phone=" + phone + " code="))
                .reduce((a, b) -> b).get();
        return last.substring(last.length() - 6);
    }

    /** A phone number with the prefix no test uses on purpose. */
    protected static String randomPhone(String prefix) {
        return prefix + (10000000 + new Random().nextInt(89999999));
    }

    /** Registers the phone (password 123456) through the SMS code, following the courses (a JSON array). */
    protected static LoginResult register(String phone, String courses) {
        assertEquals(0, RequestAction.getInstance().getRegisterCode(phone).getCode());
        LoginResult result = RequestAction.getInstance().register(phone, "123456", smsCode(phone), courses);
        assertEquals(0, result.getCode());
        return result;
    }

    /** Registers the phone as a new user following the courses (a JSON array) and logs it in through LoginBegin. */
    protected static void newUser(String phone, String courses) {
        register(phone, courses);
        login(phone);
    }
}
