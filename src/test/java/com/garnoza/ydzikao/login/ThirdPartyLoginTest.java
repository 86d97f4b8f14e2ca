/*
 * Exercises the QQ, Weibo and WeChat sign-in paths of LoginActivity and the two WeChat entry
 * activities against the test Backend. QQ and Weibo start from taps on the login screen. WeChat
 * answers are built by fromWeChat, which packs a response into a bundle and sends it through the
 * SDK's message channel, so Robolectric records the intent that would start the entry activity.
 * The tests read the outcome from BaseApplication's user and login state, the saved preference
 * user, MainActivity.isRefresh, result codes, toasts and the next activity started.
 */
package com.garnoza.ydzikao.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.ServerTestCase;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.login.LoginActivity;
import com.garnoza.ydzikao.business.teacher.TeacherRegisterActivity;
import com.garnoza.ydzikao.model.User;
import com.garnoza.ydzikao.model.home.WXOrderResult;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.wxapi.WXEntryActivity;
import com.garnoza.ydzikao.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThirdPartyLoginTest extends ServerTestCase {
    /**
     * The exact toast text that both the WeChat login tap and the share path are expected to show
     * here, where no WeChat app is installed.
     */
    private static final String NO_WECHAT = "目前您的微信版本过低或未安装微信，需要安装微信才能使用";

    /**
     * Opens LoginActivity fully set up (a null intent means none) and clicks the view with the id,
     * so each test starts from a single tap.
     */
    private static LoginActivity tapOnLogin(Intent it, int id) {
        LoginActivity a = open(LoginActivity.class, it);
        a.findViewById(id).performClick();
        return a;
    }

    /**
     * Reports whether a fragment tagged "loading" is attached; the tests use this to see whether a
     * login request is still in progress.
     */
    private static boolean loading(LoginActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("loading") != null;
    }

    /**
     * Turns courses into their numbers in list order, so two course lists compare by number and
     * order rather than by object identity.
     */
    private static List<String> nos(List<Course> courses) {
        List<String> out = new ArrayList<>();
        for (Course c : courses) out.add(c.getNo());
        return out;
    }

    /** The intent the WeChat app starts an entry activity with when it answers (the SDK's own channel). */
    private static Intent fromWeChat(Class<?> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle b = new Bundle();
        resp.toBundle(b);
        // The bundle holds the response fields plus the token key, and args.content carries this
        // app's WeChat app id; the assertion below fails the test if send refuses these arguments.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=" + WXEntryActivity.wxAPPID;
        args.bundle = b;
        args.launchMode = 0;
        assertTrue(MMessageActV2.send(app, args));
        // send starts the entry activity from the application context, so the intent is taken from
        // the application's shadow rather than from an activity's.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void qqLoginCreatesTheUserWithTheFocusCoursesAndFindsItAgain() {
        // Seeds a temporary user that follows the first two courses getCourse("-1") returns; the
        // QQ login should carry these over to the new account.
        ArrayList<Course> focus = new ArrayList<>(RequestAction.getInstance().getCourse("-1").getList().subList(0, 2));
        User tmp = new User();
        tmp.setArrFocusCourse(focus);
        BaseApplication.setUser(tmp);

        LoginActivity a = tapOnLogin(null, R.id.tvQQ);
        // The login answer arrives in the background, so the test waits for the screen to finish.
        // RESULT_OK, isRefresh set and no next activity mark an ordinary login.
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(MainActivity.isRefresh);
        assertNull(shadowOf(a).getNextStartedActivity());
        User u = user();
        assertTrue(BaseApplication.isLogin());
        // Login type 2 is what a QQ login gives. The saved preference user must carry the same
        // session as the one in memory.
        assertEquals(2, u.getLoginType());
        assertEquals(nos(focus), nos(u.getArrFocusCourse()));
        assertEquals(u.getSessionId(), SharedPreferenceManager.getUser().getSessionId());
        // The server must hold the same focus courses, read back with the new session.
        assertEquals(nos(focus), nos(RequestAction.getInstance().getMyCourse().getList()));

        // The same QQ account again, this time on the way to teacher registration.
        MainActivity.isRefresh = false;
        // With isRefresh reset just before, the check below shows that this second login sets it
        // again. The isTeacher extra sends the login on to TeacherRegisterActivity, and the same
        // account keeps its id but gets a new session.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("isTeacher", true);
        LoginActivity b = tapOnLogin(it, R.id.tvQQ);
        await(b::isFinishing);
        assertEquals(u.getId(), user().getId());
        assertNotEquals(u.getSessionId(), user().getSessionId());
        assertTrue(MainActivity.isRefresh);
        assertEquals(TeacherRegisterActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qqLoginTheServerRefusesKeepsTheScreen() {
        // Pointing HOME_URL under an unknown path makes the server refuse loginByQQ, while its
        // request log still records the call that the first await waits for.
        URL.HOME_URL = server.url() + "/gone";
        LoginActivity a = tapOnLogin(null, R.id.tvQQ);
        await(() -> server.logLines().stream().anyMatch(l -> l.contains("/gone/user/loginByQQ")));
        // Waiting for the loading fragment to go away makes sure the refusal has been handled
        // before the state is checked. Login type -1 is the same value a logout leaves in the
        // saved user.
        await(() -> !loading(a));
        assertFalse(a.isFinishing() || BaseApplication.isLogin() || MainActivity.isRefresh);
        assertEquals(-1, SharedPreferenceManager.getUser().getLoginType());
    }

    @Test
    public void weiboAuthorizesAndStaysOnTheScreen() {
        LoginActivity a = tapOnLogin(null, R.id.tvSINA);
        // Idling the main looper lets any posted result of the Weibo tap run. The screen must then
        // still be open, with no login and no activity started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing() || BaseApplication.isLogin());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void weChatLoginAndShareWithoutWeChatSayToInstallIt() throws Exception {
        LoginActivity a = tapOnLogin(null, R.id.tvWX);
        // The toast is read right after the tap, before the looper runs. After the looper runs, no
        // loading fragment may be left.
        assertEquals(NO_WECHAT, toast());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading(a));
        // Clearing the toasts makes the second check see only the toast from the share path.
        ShadowToast.reset();
        // sharedWX is private, so it is called by reflection; renaming it breaks this test.
        Method share = LoginActivity.class.getDeclaredMethod("sharedWX");
        share.setAccessible(true);
        share.invoke(a);
        assertEquals(NO_WECHAT, toast());
        assertFalse(a.isFinishing() || BaseApplication.isLogin());
    }

    @Test
    public void weChatEntryActsOnlyOnLoginAnswers() {
        // Opened with no intent from WeChat, the entry stays open. A cancelled SendAuth answer
        // finishes it. A share answer, even a successful one, leaves it open and logs no one in.
        assertFalse(open(WXEntryActivity.class, null).isFinishing());

        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, cancelled)).isFinishing());

        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        assertFalse(open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, shared)).isFinishing());
        assertFalse(BaseApplication.isLogin());
    }

    @Test
    public void weChatSignInTradesEachCodeOnceForAWeChatUser() {
        SendAuth.Resp signedIn = new SendAuth.Resp();
        signedIn.errCode = BaseResp.ErrCode.ERR_OK;
        // The code is unique per run, so the first trade is not refused as a reuse.
        signedIn.code = "code-" + UUID.randomUUID();
        WXEntryActivity a = open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, signedIn));
        await(a::isFinishing);
        assertTrue(BaseApplication.isLogin());
        // Login type 3 marks a WeChat user, and a getMyCourse code of 0 shows the server accepts
        // the new session.
        assertEquals(3, user().getLoginType());
        assertEquals(0, RequestAction.getInstance().getMyCourse().getCode());

        // Clearing the user through setUserInfo logs out locally, so the second use of the same
        // code can only log in again through the server, which refuses it.
        LoginBegin.setUserInfo(new User(), "");
        WXEntryActivity again = open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, signedIn));
        await(again::isFinishing);
        assertFalse(BaseApplication.isLogin());
    }

    @Test
    public void weChatPayEntryChecksThePaidOrderWithTheServer() {
        // Opened without an order extra, the pay entry finishes at once with a toast.
        WXPayEntryActivity none = open(WXPayEntryActivity.class, null);
        assertTrue(none.isFinishing());
        assertEquals("非法访问", toast());

        // A fresh QQ user with a random id and no courses orders course 00054 with
        // getWxOrder("00054", 1999), so this test owns an order that is not yet paid.
        User buyer = RequestAction.getInstance().loginByQQ("token", UUID.randomUUID().toString(), "[]").getUser();
        LoginBegin.setUserInfo(buyer, buyer.getPassword());
        WXOrderResult.WXOrder order = RequestAction.getInstance().getWxOrder("00054", 1999).getData();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra("data", order);

        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        // The order comes with the intent the activity is created with, and WeChat's answer comes
        // afterwards through newIntent; errCode -2 is the cancel answer, which finishes with the
        // cancel toast.
        ActivityController<WXPayEntryActivity> c = Robolectric.buildActivity(WXPayEntryActivity.class, it).setup();
        c.newIntent(fromWeChat(WXPayEntryActivity.class, cancelled));
        assertTrue(c.get().isFinishing());
        assertEquals("支付取消", toast());

        PayResp paid = new PayResp();
        paid.errCode = 0;
        // Pass 0 is the first success answer, expected to end with RESULT_OK. Pass 1 repeats the
        // same answer and is expected to end with RESULT_CANCELED and the not-found toast.
        String[] expected = {"支付成功", "订单不存在或已支付"};
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        // WeChat's success answer makes the server mark the order paid; the same answer again finds no pending order.
        for (int i = 0; i < 2; i++) {
            ActivityController<WXPayEntryActivity> p = Robolectric.buildActivity(WXPayEntryActivity.class, it).setup();
            p.newIntent(fromWeChat(WXPayEntryActivity.class, paid));
            await(p.get()::isFinishing);
            assertEquals(expected[i], toast());
            assertEquals(results[i], shadowOf(p.get()).getResultCode());
        }
        // After payment, the user's first question paper is for course 00054, the course that was
        // ordered.
        assertEquals("00054", RequestAction.getInstance().getQuestionPaper().getData().get(0).getCourseNo());
    }
}
