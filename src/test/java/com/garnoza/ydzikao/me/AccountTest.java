/*
 * Drives the account screens against the test Backend: phone login, the teacher path, registration
 * and password reset by SMS code, password change, logout, the settings version check, personal
 * info, advice and the me page. Views are filled in and clicked through ServerTestCase's helpers,
 * and background answers are awaited on the main looper. Results are read from toasts, dialog
 * text, started intents, BaseApplication's user and later logins. Tests that change an account
 * register a new phone number first, so the accounts other tests log in with keep their passwords
 * and profiles.
 */
package com.garnoza.ydzikao.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.ServerTestCase;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.AdviseActivity;
import com.garnoza.ydzikao.business.me.CollectActivity;
import com.garnoza.ydzikao.business.me.CourseActivity;
import com.garnoza.ydzikao.business.me.MajorActivity;
import com.garnoza.ydzikao.business.me.PersonInfoActivity;
import com.garnoza.ydzikao.business.me.SetNameActivity;
import com.garnoza.ydzikao.business.me.SetPawActivity;
import com.garnoza.ydzikao.business.me.SettingActivity;
import com.garnoza.ydzikao.business.me.ShoppingCarActivity;
import com.garnoza.ydzikao.business.me.login.FindPawActivity;
import com.garnoza.ydzikao.business.me.login.LoginActivity;
import com.garnoza.ydzikao.business.me.login.RegisterActivity;
import com.garnoza.ydzikao.business.teacher.TeacherRegisterActivity;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends ServerTestCase {

    /**
     * Returns the text of the latest dialog's content view, or an empty string when there is no
     * dialog or no such view, so awaits can poll it before a dialog appears.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : d.findViewById(R.id.tvContent);
        return v == null ? "" : v.getText().toString();
    }

    /**
     * Clicks inside the latest popup window Robolectric tracks for the application, such as the
     * head source or gender chooser.
     */
    private static void tapInPopup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /**
     * Class name of the next activity that a starts, read after waiting for that start.
     */
    private static String started(Activity a) {
        return next(a).getComponent().getClassName();
    }

    /** A new account, logged in with the session its registration answers, to change without touching the seeded users. */
    private static void newUserWithTheRegistrationSession(String phone) {
        // Uses the session returned by registration directly instead of logging in; the password
        // 123456 given here matches the one register sets.
        LoginBegin.setUserInfo(register(phone, "[\"00054\"]").getUser(), "123456");
    }

    @Test
    public void phoneLoginRefusesAnEmptyFieldAndAWrongPasswordThenKeepsTheSession() {
        LoginActivity a = open(LoginActivity.class, null);
        click(a, R.id.tvPhoneLogin);
        // Counts login requests before the tap, so the empty-password case can show that no
        // request went out.
        int sent = requests("/user/login");
        type(a, R.id.etPhone, "13800000000");
        click(a, R.id.btnLogin);
        assertEquals("请输入密码", toast());
        assertEquals(sent, requests("/user/login"));
        type(a, R.id.etPaw, "654321");
        click(a, R.id.btnLogin);
        // The wrong-password answer arrives in the background, so its toast is awaited; no session
        // may be set afterwards.
        await(() -> "密码错误".equals(toast()));
        assertFalse(a.isFinishing() || BaseApplication.isLogin());
        type(a, R.id.etPaw, "123456");
        click(a, R.id.btnLogin);
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(MainActivity.isRefresh);
        assertEquals("小明", user().getNickName());
        assertEquals(user().getSessionId(), SharedPreferenceManager.getUser().getSessionId());
        // This account follows three courses on the server, read back with the session the login
        // kept.
        assertEquals(3, RequestAction.getInstance().getMyCourse().getList().size());
    }

    @Test
    public void theTeacherPathGoesOnToTeacherRegistrationForStudentsOnly() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("isTeacher", true);
        // Each case pairs a phone with the activity expected after a teacher-path login:
        // 13800000000 goes on to TeacherRegisterActivity, while 13900000000 starts nothing.
        String[][] cases = {{"13800000000", TeacherRegisterActivity.class.getName()}, {"13900000000", null}};
        for (String[] c : cases) {
            LoginActivity a = open(LoginActivity.class, it);
            type(a, R.id.etPhone, c[0]);
            type(a, R.id.etPaw, "123456");
            click(a, R.id.btnLogin);
            await(a::isFinishing);
            Intent after = shadowOf(a).getNextStartedActivity();
            assertEquals(c[1], after == null ? null : after.getComponent().getClassName());
        }
        LoginActivity a = open(LoginActivity.class, it);
        click(a, R.id.tvRegister);
        // RegisterActivity is opened with the intent the register link started, so the isTeacher
        // extra reaches registration and leads to TeacherRegisterActivity at the end.
        RegisterActivity r = open(RegisterActivity.class, next(a));
        type(r, R.id.etPhone, "13633000002");
        click(r, R.id.btnCode);
        // The test waits for the code button to disable before it reads the code from the server
        // log.
        await(() -> !r.findViewById(R.id.btnCode).isEnabled());
        type(r, R.id.etCode, smsCode("13633000002"));
        type(r, R.id.etPaw, "123456");
        click(r, R.id.btnRegister);
        assertEquals(TeacherRegisterActivity.class.getName(), started(r));
    }

    @Test
    public void registerWithTheSmsCodeLogsTheNewUserIn() {
        RegisterActivity a = open(RegisterActivity.class, null);
        View btnCode = a.findViewById(R.id.btnCode);
        type(a, R.id.etPhone, "13633000001");
        btnCode.performClick();
        await(() -> !btnCode.isEnabled());
        // The countdown label starts at 30; 29 is also accepted in case a second has passed before
        // the text is read.
        assertTrue(text(a, R.id.btnCode).matches("30|29"));
        // The server decrypted the AES phone to send the code.
        String code = smsCode("13633000001");
        // Chooses a code sure to be wrong: 111111 when the real code is 000000, otherwise 000000.
        type(a, R.id.etCode, code.equals("000000") ? "111111" : "000000");
        type(a, R.id.etPaw, "123456");
        click(a, R.id.btnRegister);
        await(() -> "验证码错误或已过期".equals(toast()));
        assertFalse(a.isFinishing());
        // Advancing the main looper by 30 seconds runs the whole countdown, after which the button
        // is enabled again with its first label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(btnCode.isEnabled());
        assertEquals("获取验证码", text(a, R.id.btnCode));
        type(a, R.id.etCode, code);
        click(a, R.id.btnRegister);
        // With the right code, registration logs the user in and returns to MainActivity, and the
        // phone number becomes the user name.
        assertEquals(MainActivity.class.getName(), started(a));
        assertTrue(BaseApplication.isLogin());
        assertEquals("13633000001", user().getName());
    }

    @Test
    public void findPasswordResetsItWithTheSmsCode() {
        newUserWithTheRegistrationSession("13633000003");
        FindPawActivity a = open(FindPawActivity.class, null);
        type(a, R.id.editPhone, "13633000003");
        click(a, R.id.btnCode);
        await(() -> !a.findViewById(R.id.btnCode).isEnabled());
        type(a, R.id.editCode, smsCode("13633000003"));
        type(a, R.id.editPaw, "654321");
        // A confirmation that does not match is rejected at once; its toast is read without
        // waiting.
        type(a, R.id.editPaw2, "654320");
        click(a, R.id.btnSet);
        assertEquals("两次输入密码不一致", toast());
        type(a, R.id.editPaw2, "654321");
        click(a, R.id.btnSet);
        await(a::isFinishing);
        // The reset must take effect on the server: the old password is refused and the new one
        // accepted.
        assertFalse(loginSucceeds("13633000003", "123456"));
        assertTrue(loginSucceeds("13633000003", "654321"));
    }

    @Test
    public void changePasswordNeedsTheRightOldOne() {
        newUserWithTheRegistrationSession("13633000004");
        SetPawActivity a = open(SetPawActivity.class, null);
        // The first attempt fails on the mismatched new passwords, checked at once. The second
        // attempt reaches the server, which rejects the wrong old password.
        type(a, R.id.editPawOld, "000000");
        type(a, R.id.editPawNew1, "abcdef");
        type(a, R.id.editPaw2, "abcdeg");
        click(a, R.id.btnSet);
        assertEquals("新密码输入不一致", toast());
        type(a, R.id.editPaw2, "abcdef");
        click(a, R.id.btnSet);
        await(() -> "原密码错误".equals(toast()));
        assertFalse(a.isFinishing());
        type(a, R.id.editPawOld, "123456");
        click(a, R.id.btnSet);
        await(a::isFinishing);
        assertFalse(loginSucceeds("13633000004", "123456"));
        // The change is checked on the server by logging in: the old password fails and the new
        // one works.
        assertTrue(loginSucceeds("13633000004", "abcdef"));
    }

    @Test
    public void logoutEndsTheSessionAndTheMePageAsksToLogIn() {
        assertTrue(loginSucceeds("13700000002", "123456"));
        // The session id is kept so the test can check after logout that the server no longer
        // accepts it.
        String sid = user().getSessionId();
        SettingActivity a = open(SettingActivity.class, null);
        click(a, R.id.llLogout);
        press("确定");
        Intent home = next(a);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(BaseApplication.isLogin());
        assertEquals(-1, SharedPreferenceManager.getUser().getLoginType());
        HttpReq.setSessionId(sid);
        // Code 1000 from getMyCourse with the old session shows that logout ended it on the
        // server.
        assertEquals(1000, RequestAction.getInstance().getMyCourse().getCode());

        // With a device id set, the relaunched MainActivity, whose agreement main marks as
        // accepted, starts course choice first as it does for a temporary user.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-me-3");
        MainActivity m = main(home).get();
        assertEquals(CourseActivity.class.getName(), started(m));
        // The me page's views appear only after the page is built, so the test waits for its login
        // label.
        await(() -> m.findViewById(R.id.tvLogin) != null);
        assertEquals("点击登录", text(m, R.id.tvLogin));
        // Settings need a login: the dialog asks for one, and confirming it opens LoginActivity.
        click(m, R.id.rlSet);
        assertEquals("请登录", dialogText());
        press("确定");
        assertEquals(LoginActivity.class.getName(), started(m));
    }

    @Test
    public void settingsShowTheVersionAndOfferOnlyANewerOne() {
        assertTrue(loginSucceeds("13700000003", "123456"));
        SettingActivity a = open(SettingActivity.class, null);
        assertEquals("V1.0", text(a, R.id.tvVersion));
        // While the installed version is not older than the server's, the check ends with a toast
        // and no dialog.
        click(a, R.id.llUpdate);
        await(() -> "已是最新版本".equals(toast()));
        // The server offers versionCode 1; an installed 0 makes it newer.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionCode = 0;
        click(a, R.id.llUpdate);
        await(() -> dialogText().startsWith("发现新版本 V1.0"));
        // Accepting the update starts an intent for the app's market listing.
        press("立即更新");
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }

    @Test
    public void personInfoStoresHeadNicknameAndGender() throws Exception {
        newUserWithTheRegistrationSession("13633000005");
        PersonInfoActivity a = open(PersonInfoActivity.class, null);
        ShadowActivity sa = shadowOf(a);
        assertEquals("男", text(a, R.id.tvGender));
        // Both head sources run the same steps: choose in the popup, answer the request that was
        // started, then wait for the user's head to change.
        for (int source : new int[]{R.id.tvPhotos, R.id.tvTakePicture}) {
            click(a, R.id.llHead);
            tapInPopup(source);
            ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
            Intent answer = new Intent();
            if (source == R.id.tvPhotos) {
                assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
                File album = File.createTempFile("album", ".jpg");
                // The album answer points at a real 640×400 JPEG written to a temporary file.
                ImageIO.write(new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB), "jpg", album);
                answer.setData(Uri.fromFile(album));
            } else {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
                // With no picture in the output file the camera's preview bitmap is used.
                answer.putExtra("data", Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888));
            }
            // String.valueOf makes the comparison work while the head is still null.
            String before = String.valueOf(user().getHead());
            sa.receiveResult(pick.intent, Activity.RESULT_OK, answer);
            await(() -> !String.valueOf(user().getHead()).equals(before));
            // The head is a local file here. Its length must equal the Content-Length the server
            // reports for the stored picture, which shows the upload arrived.
            long size = new File(user().getHead()).length();
            assertTrue(size > 0);
            // Logging in again reloads the user, so getHead then gives the name under which the
            // server serves the picture.
            assertTrue(loginSucceeds("13633000005", "123456"));
            java.net.URL served = new java.net.URL(URL.getUrl(user().getHead(), URL.FOLDER_USER));
            assertEquals(size, served.openConnection().getContentLengthLong());
        }

        click(a, R.id.llNickname);
        ShadowActivity.IntentForResult edit = sa.getNextStartedActivityForResult();
        SetNameActivity s = open(SetNameActivity.class, edit.intent);
        // The edit screen is opened with the intent PersonInfoActivity started for its result. A
        // new account's nickname comes from its phone, so 13633000005 gives the digits 0005.
        assertEquals("用户0005", text(s, R.id.et));
        type(s, R.id.et, "新名字");
        click(s, R.id.baseTvRight);
        await(s::isFinishing);
        // The test hands the edit screen's result code and intent back to PersonInfoActivity
        // itself, which then shows the new name.
        sa.receiveResult(edit.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("新名字", text(a, R.id.tvNickName));

        click(a, R.id.llGender);
        tapInPopup(R.id.tvWoman);
        // The gender change is saved in the background, so the label is awaited.
        await(() -> "女".equals(text(a, R.id.tvGender)));

        // A fresh login and a new PersonInfoActivity show that both changes were stored on the
        // server.
        assertTrue(loginSucceeds("13633000005", "123456"));
        PersonInfoActivity again = open(PersonInfoActivity.class, null);
        assertEquals("新名字", text(again, R.id.tvNickName));
        assertEquals("女", text(again, R.id.tvGender));
    }

    @Test
    public void adviceNeedsContentAValidMailAndALogin() {
        AdviseActivity a = open(AdviseActivity.class, null);
        // Checks run in order: empty content and then a malformed mail are both rejected at once.
        // An empty mail passes these checks, but the server then asks for a login.
        click(a, R.id.btnCommit);
        assertEquals("请输入内容", toast());
        type(a, R.id.etP, "希望增加更多真题");
        type(a, R.id.etMail, "abc");
        click(a, R.id.btnCommit);
        assertEquals("请输入正确邮箱", toast());
        type(a, R.id.etMail, "");
        click(a, R.id.btnCommit);
        await(() -> "请先登录".equals(toast()));
        assertFalse(a.isFinishing());
        assertTrue(loginSucceeds("13700000003", "123456"));
        // Once logged in, a valid mail is accepted and the screen closes with the thank-you toast.
        type(a, R.id.etMail, "me@example.com");
        click(a, R.id.btnCommit);
        await(a::isFinishing);
        assertEquals("提交成功，感谢您的反馈", toast());
    }

    @Test
    public void mePageShowsTheUserAndOpensEachRow() {
        assertTrue(loginSucceeds("13800000000", "123456"));
        // main(null) marks the agreement as accepted, so the me page loads without the dialog.
        MainActivity m = main(null).get();
        await(() -> m.findViewById(R.id.tvLogin) != null);
        assertEquals("小明", text(m, R.id.tvLogin));
        assertEquals("工商管理", text(m, R.id.tvSpecialty));
        assertEquals("管理学原理,中国近现代史纲要,英语（二）", text(m, R.id.tvCourseSelect));
        // Pairs each row's view id with the activity its click should start; the loop clicks them
        // in this order on the same MainActivity and takes each started intent in turn.
        Object[][] rows = {{R.id.llLogin, PersonInfoActivity.class}, {R.id.rlSet, SettingActivity.class},
                {R.id.rlOpinion, AdviseActivity.class}, {R.id.rlCollection, CollectActivity.class},
                {R.id.tvShoppingCar, ShoppingCarActivity.class}, {R.id.rlSpecialty, MajorActivity.class},
                {R.id.rlCourse, CourseActivity.class}, {R.id.rlTeacher, TeacherRegisterActivity.class}};
        for (Object[] row : rows) {
            click(m, (Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), started(m));
        }
    }
}
