/*
 * Drives the course purchase flow against the test server of ServerTestCase. Charged answers and
 * key points of course 00054 raise a buy dialog, which leads to the purchase screen. That screen
 * makes a WeChat or Alipay order, and a paid order unlocks the content and shows in the purchase
 * history. Small helpers open screens with extras, click a view and take the dialog it raises,
 * bind list rows and ask the server for the paper's charge code. Tests configured with the
 * PaidAlipay shadow and an instrumented com.alipay.sdk can complete an Alipay payment; in the
 * others, confirming an Alipay order ends with the cancel toast.
 */
package com.garnoza.ydzikao.pay;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.ServerTestCase;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.PreBuyActivity;
import com.garnoza.ydzikao.business.me.ShoppingCarActivity;
import com.garnoza.ydzikao.business.me.login.LoginActivity;
import com.garnoza.ydzikao.business.media.MediaPlayerService;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperConActivity;
import com.garnoza.ydzikao.business.questionpaper.emphasis.CourseEmphasisActivity;
import com.garnoza.ydzikao.business.questionpaper.emphasis.CourseEmphasisDetailActivity;
import com.garnoza.ydzikao.model.User;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.wxapi.WXEntryActivity;
import com.garnoza.ydzikao.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends ServerTestCase {

    /**
     * Extras come as name/value pairs: an Integer value becomes an int extra and any other value
     * is cast to String. For example ("courseNo", "00054", "price", 500) gives one String extra
     * and one int extra. An odd count or a value of another type throws instead.
     */
    private static Intent intent(Class<?> c, Object... extras) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int i = 0; i < extras.length; i += 2)
            if (extras[i + 1] instanceof Integer) it.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else it.putExtra((String) extras[i], (String) extras[i + 1]);
        return it;
    }

    /**
     * Reads the explicit target of an intent so it can be compared with
     * SomeActivity.class.getName(); an implicit intent has no component and would fail here.
     */
    private static String name(Intent it) {
        return it.getComponent().getClassName();
    }

    /**
     * The dialog that was latest before the click is remembered, and the wait ends only when a
     * different dialog is latest. This way a dialog left from an earlier step is never returned,
     * and the click must raise a new one.
     */
    private static Dialog dialogAfter(View clicked) {
        Dialog before = ShadowDialog.getLatestDialog();
        clicked.performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /** Paper 1 of course 00054 (items with images, answers charged), once its 6 free items show. */
    private static QuestionPaperConActivity paper() {
        // Type 1 with tId "1" selects the paper with image items. The wait for exactly six rows is
        // what lets seeMore index row 5 as the last free item.
        QuestionPaperConActivity a = open(QuestionPaperConActivity.class, intent(QuestionPaperConActivity.class,
                "courseNo", "00054", "type", 1, "tId", "1", "title", "T"));
        await(() -> rows(a.findViewById(R.id.listView)) == 6);
        return a;
    }

    /** The "more" button under the last free item. */
    private static TextView seeMore(Activity a) {
        // Row 5 is the sixth row, the last one shown before the paper is bought.
        return row(a.findViewById(R.id.listView), 5).findViewById(R.id.seeMore);
    }

    /** The unlock header of the comment page. */
    private static View header(Activity a) {
        // Position 0 is built afresh with no convertView, so its visibility follows the adapter's
        // current state rather than an old laid-out row.
        ListView lv = a.findViewById(R.id.xListView);
        return lv.getAdapter().getView(0, null, lv);
    }

    private static int charge() {
        // Asks the server directly, outside any screen. The tests expect code 1004 whenever no
        // purchase of 00054 went through for the logged-in user.
        return RequestAction.getInstance().getQuestionPaperConTextCharge("1", "00054").getCode();
    }

    /**
     * Waits for exactly one purchase, then creates and binds a holder for position 0 by hand, so
     * its views can be read whether or not the list has laid the row out.
     */
    private static View bought(Activity s) {
        RecyclerView rv = s.findViewById(R.id.recyclerView);
        await(() -> rv.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter()).bindViewHolder(vh, 0);
        return vh.itemView;
    }

    /**
     * Three key points are expected for 00054: row 0 free, rows 1 and 2 charged.
     */
    private static CourseEmphasisActivity keyPoints() {
        CourseEmphasisActivity c = open(CourseEmphasisActivity.class, intent(CourseEmphasisActivity.class,
                "courseNo", "00054", "courseName", "管理学原理"));
        await(() -> rows(c.findViewById(R.id.listView)) == 3);
        return c;
    }

    /** Opens the purchase of 00054 at the price and pays with Alipay. */
    private static PreBuyActivity payByAlipay(int price) {
        // tvZFB must be chosen before confirming; without it the screen goes to WeChat, as the
        // WeChat test shows.
        PreBuyActivity p = open(PreBuyActivity.class, intent(PreBuyActivity.class, "courseNo", "00054", "price", price));
        p.findViewById(R.id.tvZFB).performClick();
        p.findViewById(R.id.tvConfirm).performClick();
        return p;
    }

    /** A new user who buys 00054 through Alipay (PaidAlipay), then logs in again. */
    private static void buyer() {
        // Waiting on isFinishing makes the login that follows run only after the paid purchase
        // screen has closed.
        String phone = randomPhone("135");
        newUser(phone, "[\"00054\"]");
        await(payByAlipay(1000)::isFinishing);
        login(phone);
    }

    private static ActivityController<CourseEmphasisDetailActivity> detail(CourseEmphasisActivity c, int row) {
        // The click makes the list start the detail intent. next picks that intent up, and setup
        // takes the new activity through create, start and resume. The controller is returned so
        // callers can destroy it.
        row(c.findViewById(R.id.listView), row).performClick();
        return Robolectric.buildActivity(CourseEmphasisDetailActivity.class, next(c)).setup();
    }

    @Test
    public void chargedAnswersOfferTheBuyDialog() {
        // The tests below show that this user has no purchase of 00054: the charge code stays
        // 1004.
        login("13800000000");
        QuestionPaperConActivity a = paper();
        assertEquals(View.VISIBLE, seeMore(a).getVisibility());
        assertEquals("参考答案", seeMore(a).getText().toString());
        Dialog d = dialogAfter(seeMore(a));
        assertEquals("购买课程 00054", text(d, R.id.tvTitle));
        // tvC3 picks the third price option and the confirmed intent carries price 2000. The
        // header's dialog, confirmed with no option picked, carries 500.
        d.findViewById(R.id.tvC3).performClick();
        d.findViewById(R.id.tvConfirm).performClick();
        Intent buy = next(a);
        assertEquals(PreBuyActivity.class.getName(), name(buy));
        assertEquals("00054", buy.getStringExtra("courseNo"));
        assertEquals(2000, buy.getIntExtra("price", 0));
        assertEquals(View.VISIBLE, header(a).getVisibility());
        dialogAfter(header(a)).findViewById(R.id.tvConfirm).performClick();
        assertEquals(500, next(a).getIntExtra("price", 0));
    }

    @Test
    @Config(shadows = PaidAlipay.class, instrumentedPackages = "com.alipay.sdk")
    public void chargedAnswersAskToLogInOrShowWhenBought() {
        // Not logged in: the dialog's right button leads to LoginActivity.
        QuestionPaperConActivity a = paper();
        dialogAfter(seeMore(a)).findViewById(R.id.tvRight).performClick();
        assertEquals(LoginActivity.class.getName(), name(next(a)));

        login("13800000000");
        a = paper();
        // The logout comes after the paper has loaded, so the items are shown but the click finds
        // no user and the dialog asks to log in.
        RequestAction.getInstance().logout();
        assertEquals("请登录", text(dialogAfter(seeMore(a)), R.id.tvContent));

        buyer();
        QuestionPaperConActivity b = paper();
        // Once bought, the first comment row carries the answer text and the unlock header is
        // gone.
        await(() -> text(row(b.findViewById(R.id.xListView), 0), R.id.tvAnserCon).contains("参考答案"));
        assertEquals(View.GONE, header(b).getVisibility());
        // seeMore loads the items past the first six and then hides itself.
        seeMore(b).performClick();
        ListView lv = b.findViewById(R.id.listView);
        await(() -> rows(lv) > 6);
        assertTrue(text(row(lv, 6), R.id.tvCon).contains("参考答案"));
        assertEquals(View.GONE, seeMore(b).getVisibility());
    }

    @Test
    public void weChatMakesTheOrderAndFindsNoWeChatZeroPriceCloses() {
        login("13800000000");
        PreBuyActivity p = open(PreBuyActivity.class, intent(PreBuyActivity.class, "courseNo", "00054", "price", 1999));
        // Price 1999 shows as "￥ 19": the int is divided by 100 and the remainder is dropped.
        assertEquals("￥ 19", text(p.getWindow().getDecorView(), R.id.tvPrice));
        p.findViewById(R.id.tvConfirm).performClick();
        Intent it = next(p);
        assertEquals(WXPayEntryActivity.class.getName(), name(it));
        WXPayEntryActivity w = open(WXPayEntryActivity.class, it);
        // No WeChat app is installed here, so the pay screen stays open and nothing is bought.
        assertFalse(WXAPIFactory.createWXAPI(w, WXEntryActivity.wxAPPID).isWXAppInstalled());
        assertFalse(w.isFinishing());
        assertEquals(1004, charge());

        // Without a price extra, the purchase screen closes at once with the "please choose a
        // price" toast.
        assertTrue(open(PreBuyActivity.class, intent(PreBuyActivity.class, "courseNo", "00054")).isFinishing());
        assertEquals("请选择价格", toast());
    }

    @Test
    public void alipayUnpaidIsNoPurchase() {
        login("13800000000");
        PreBuyActivity p = open(PreBuyActivity.class, intent(PreBuyActivity.class, "courseNo", "00054", "price", 500));
        p.findViewById(R.id.tvZFB).performClick();
        // Choosing Alipay clears the WeChat selection.
        assertFalse(p.findViewById(R.id.tvWX).isSelected());
        // The prepay count is taken before confirming, so exactly one new order must reach the
        // server.
        int orders = requests("/pay/zfbPrePay");
        p.findViewById(R.id.tvConfirm).performClick();
        await(() -> "用户中途取消".equals(toast()));
        assertEquals(orders + 1, requests("/pay/zfbPrePay"));
        assertFalse(p.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(1004, charge());
    }

    @Test
    @Config(shadows = PaidAlipay.class, instrumentedPackages = "com.alipay.sdk")
    public void alipayPaidOpensTheContentAndShowsInTheHistory() {
        newUser(randomPhone("135"), "[\"00054\"]");
        QuestionPaperConActivity a = paper();
        dialogAfter(seeMore(a)).findViewById(R.id.tvConfirm).performClick();
        Intent buy = next(a);
        PreBuyActivity p = open(PreBuyActivity.class, buy);
        p.findViewById(R.id.tvZFB).performClick();
        // With a non-JSON payment result, the test waits for the screen's tasks list to empty,
        // meaning the payment work has ended, and then checks that nothing was bought.
        PaidAlipay.result = "not json";
        p.findViewById(R.id.tvConfirm).performClick();
        await(() -> ((List<?>) ReflectionHelpers.getField(p, "tasks")).isEmpty());
        assertFalse(p.isFinishing());
        assertEquals(1004, charge());

        // With the result reset to null, a second confirm on the same screen pays and closes it.
        PaidAlipay.result = null;
        p.findViewById(R.id.tvConfirm).performClick();
        await(p::isFinishing);
        assertEquals("支付成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The paid result is handed back to the paper screen through receiveResult; the paper then
        // loads the items past the first six.
        shadowOf(a).receiveResult(buy, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        await(() -> rows(a.findViewById(R.id.listView)) > 6);
        assertTrue(user().getBuyCourseNos().contains("00054"));

        View item = bought(open(ShoppingCarActivity.class, intent(ShoppingCarActivity.class)));
        // Expects the end date one year from today, formatted as yyyy-MM-dd, the same form the
        // history row uses.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(end.getTime()), text(item, R.id.tvEndTime));
        assertEquals(View.GONE, item.findViewById(R.id.ivDue).getVisibility());
    }

    @Test
    public void purchaseHistoryMarksAnEndedPurchaseWhichIsOfferedAgain() {
        // This user's purchase of 00054 has ended, so the history row shows the ivDue mark.
        login("13700000001");
        MainActivity m = main(intent(MainActivity.class)).get();
        m.findViewById(R.id.tvShoppingCar).performClick();
        ShoppingCarActivity s = open(ShoppingCarActivity.class, next(m));
        View item = bought(s);
        assertEquals("00054", text(item, R.id.tvCode));
        assertEquals("2024-03-01", text(item, R.id.tvStartTime));
        assertEquals("2025-03-01", text(item, R.id.tvEndTime));
        assertEquals("20240301101530000001", text(item, R.id.tvTradeNo));
        assertEquals(View.VISIBLE, item.findViewById(R.id.ivDue).getVisibility());
        item.performClick();
        Intent it = next(s);
        assertEquals(CourseEmphasisActivity.class.getName(), name(it));
        assertEquals("00054", it.getStringExtra("courseNo"));
        CourseEmphasisActivity c = open(CourseEmphasisActivity.class, it);
        await(() -> rows(c.findViewById(R.id.listView)) == 3);
        // An ended purchase counts as not bought: tvBuy shows, the charged row 1 raises the buy
        // dialog, and the charge code is still 1004.
        assertEquals(View.VISIBLE, c.findViewById(R.id.tvBuy).getVisibility());
        assertEquals("购买课程 00054", text(dialogAfter(row(c.findViewById(R.id.listView), 1)), R.id.tvTitle));
        assertEquals(1004, charge());
        payByAlipay(500);
        // The order is made (no 已购买 refusal); the Alipay stand-in leaves it unpaid.
        await(() -> "用户中途取消".equals(toast()));

        // Storing an empty User acts as a logout, so the shopping car button leads to login.
        LoginBegin.setUserInfo(new User(), "");
        m.findViewById(R.id.tvShoppingCar).performClick();
        assertEquals(LoginActivity.class.getName(), name(next(m)));
    }

    @Test
    @Config(shadows = PaidAlipay.class, instrumentedPackages = "com.alipay.sdk")
    public void keyPointsListDetailAndAudio() throws Exception {
        buyer();
        CourseEmphasisActivity c = keyPoints();
        ListView lv = c.findViewById(R.id.listView);
        // Row 0 is free, with no VIP mark and no listen icon; row 1 is charged and has audio,
        // which the purchase made playable.
        assertEquals(View.GONE, c.findViewById(R.id.tvBuy).getVisibility());
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.isVip).getVisibility());
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.ivListen).getVisibility());
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.isVip).getVisibility());
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.ivListen).getVisibility());

        CourseEmphasisDetailActivity d = detail(c, 0).get();
        // The detail of row 0 has text and then an image row. The media bar stays hidden because
        // the row has no audio.
        assertTrue(text(row(d.findViewById(R.id.listView), 0), R.id.tvCon).startsWith("一、管理的概念\n管理是"));
        assertEquals(View.VISIBLE, row(d.findViewById(R.id.listView), 1).findViewById(R.id.ivIcon).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.flMedia).getVisibility());

        ActivityController<CourseEmphasisDetailActivity> ctl = detail(c, 1);
        d = ctl.get();
        // The screen stores the audio as ce_2.wav in its files dir. Registering 200000 ms of media
        // for that path lets ShadowMediaPlayer prepare and play it.
        File wav = new File(d.getFilesDir(), "ce_2.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        // A download that fails hands the play button back.
        URL.HOME_URL = "http://127.0.0.1:1";
        View play = d.findViewById(R.id.ivPlay);
        play.performClick();
        // The failed download enables the button again and hides the progress bar.
        await(play::isEnabled);
        assertEquals(View.GONE, d.findViewById(R.id.pb).getVisibility());
        URL.HOME_URL = server.url();
        // The download count is taken here. The later check for downloads + 2 covers this fetch
        // and the one after the playback error.
        int downloads = requests("/userInfo/files/listen/ce_2.wav");
        d.findViewById(R.id.ivPlay).performClick();
        assertEquals(MediaPlayerService.class.getName(), shadowOf(d).getNextStartedService().getComponent().getClassName());
        MediaPlayer mp = ReflectionHelpers.getField(d, "mp");
        await(mp::isPlaying);
        assertTrue(wav.length() > 0);
        NotificationManager nm = (NotificationManager) d.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("正在播放", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        SeekBar seek = d.findViewById(R.id.seekBar);
        // One DPAD_RIGHT press moves the seek bar. With 200000 ms over 100 steps, each step is
        // 2000 ms; progress 1 expects a position from 2000 up to 3000.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int at = 200000 / 100 * seek.getProgress();
        assertTrue(at > 0);
        await(() -> mp.getCurrentPosition() >= at && mp.getCurrentPosition() < at + 1000);
        // The play button toggles: the first tap pauses and the second resumes.
        d.findViewById(R.id.ivPlay).performClick();
        assertFalse(mp.isPlaying());
        d.findViewById(R.id.ivPlay).performClick();
        assertTrue(mp.isPlaying());
        // After a playback error, told as a device tells it, the next tap fetches the file again
        // and plays; calls in a wrong state fail.
        ShadowMediaPlayer player = shadowOf(mp);
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        player.setState(ShadowMediaPlayer.State.ERROR);
        MediaPlayer.OnErrorListener onError = ReflectionHelpers.getField(player, "errorListener");
        MediaPlayer.OnCompletionListener onCompletion = ReflectionHelpers.getField(player, "completionListener");
        // If the error listener returns false, the completion listener is called next, as
        // MediaPlayer itself does.
        if (!onError.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)) onCompletion.onCompletion(mp);
        // The error deletes the downloaded file, so the next tap downloads it again.
        assertFalse(wav.exists());
        d.findViewById(R.id.ivPlay).performClick();
        await(mp::isPlaying);
        // Counts the phone state listeners registered on the TelephonyManager shadow, so destroy
        // can be checked to remove exactly one.
        Map<?, ?> calls = ReflectionHelpers.getField(shadowOf((TelephonyManager) d.getSystemService(Context.TELEPHONY_SERVICE)), "phoneStateRegistrations");
        int listening = calls.size();
        ctl.destroy();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Closing stops listening to calls and releases the player.
        assertEquals(listening - 1, calls.size());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        ctl = detail(c, 1);
        ctl.get().findViewById(R.id.ivPlay).performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(ctl.get(), "mp")).isPlaying());
        // A new screen finds the file present and plays at once. That gives two downloads in all
        // since the count: one before the error and one after.
        assertEquals(downloads + 2, requests("/userInfo/files/listen/ce_2.wav"));
        ctl.destroy();

        // Closed while its audio downloads, the screen leaves the download alone.
        wav.delete();
        ctl = detail(c, 1);
        ctl.get().findViewById(R.id.ivPlay).performClick();
        ctl.destroy();
        // Waits for the file, then gives the finished download time to post its work and runs the
        // main looper. No notification means the destroyed screen never started playback.
        await(wav::exists);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void chargedKeyPointsAskToLogInOrToBuy() {
        CourseEmphasisActivity c = keyPoints();
        // Not logged in, a charged key point asks to log in.
        assertEquals("请登录", text(dialogAfter(row(c.findViewById(R.id.listView), 1)), R.id.tvContent));

        login("13800000000");
        CourseEmphasisActivity b = keyPoints();
        assertEquals(View.VISIBLE, b.findViewById(R.id.tvBuy).getVisibility());
        // A free key point is no purchase.
        row(b.findViewById(R.id.listView), 0).performClick();
        assertEquals(CourseEmphasisDetailActivity.class.getName(), name(next(b)));
        assertFalse(user().getBuyCourseNos().contains("00054"));
        Dialog d = dialogAfter(row(b.findViewById(R.id.listView), 2));
        assertEquals("购买课程 00054", text(d, R.id.tvTitle));
        // tvC2 picks the second price option, which carries price 1000.
        d.findViewById(R.id.tvC2).performClick();
        d.findViewById(R.id.tvConfirm).performClick();
        assertEquals(1000, next(b).getIntExtra("price", 0));
    }
}
