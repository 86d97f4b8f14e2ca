/*
 * Drives the study screens against the test server. It covers choosing a major and courses as a
 * logged-in, new or temporary device user, and the home tabs with paper paging. It also covers
 * paper content as text, JSON, video and image, orientation and the rating prompt, settings,
 * collecting, and comments with replies. The helper shown renders list rows as strings such as
 * "[F|法学, G|工商管理]": the visible index letter, a bar, the name, and a trailing + when the row is
 * selected. One assertEquals then checks order, grouping and choice together. Loading more is
 * driven by scrolling to the last row. Failures are made by pointing URL.HOME_URL at server.url()
 * + "/gone", and each test points it back afterwards.
 */
package com.garnoza.ydzikao.study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.ServerTestCase;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.CollectActivity;
import com.garnoza.ydzikao.business.me.CourseActivity;
import com.garnoza.ydzikao.business.me.MajorActivity;
import com.garnoza.ydzikao.business.me.MyCourseActivity;
import com.garnoza.ydzikao.business.questionpaper.ImgBrowserActivity;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperCommentDetailActivity;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperCommentListFragment;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperConActivity;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperConFragment_Json;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperConFragment_Text;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperSettingActivity;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperVideoConFragment;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.xlist.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StudyTest extends ServerTestCase {

    /** Screens are used by touch, so lists keep no selection that would scroll them. */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    private static RequestAction api() {
        return RequestAction.getInstance();
    }

    private static String nextName(Activity a) {
        // Keeps only what follows the last dot, so a fully qualified MajorActivity becomes
        // "MajorActivity".
        return next(a).getComponent().getClassName().replaceAll(".*\\.", "");
    }

    /** Opens a paper the way the paper lists do. */
    private static QuestionPaperConActivity paper(String courseNo, int type, int id) {
        // Starting from a plain Activity means the intent is the one
        // QuestionPaperConActivity.invoke builds. The id is passed as a string and the title as
        // "T".
        Activity from = Robolectric.setupActivity(Activity.class);
        QuestionPaperConActivity.invoke(from, courseNo, type, "" + id, "T");
        return open(QuestionPaperConActivity.class, next(from));
    }

    private static View page(FragmentActivity a, Class<?> c) {
        // Returns the view of the first fragment of that class, or null when no such fragment is
        // added or its view does not exist yet.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return f.getView();
        return null;
    }

    private static XListView tab(MainActivity m, String cNo) {
        // Searches the children of the first home fragment, then their children, for a page whose
        // cNo argument matches and whose view exists. It returns null otherwise, so callers wait
        // for a non-null result.
        for (Fragment q : m.mFragments.get(0).getChildFragmentManager().getFragments())
            for (Fragment p : q.getChildFragmentManager().getFragments())
                if (cNo.equals(p.getArguments().getString("cNo")) && p.getView() != null) return p.getView().findViewById(R.id.lv);
        return null;
    }

    private static String tabs(MainActivity m) {
        // Joins the page titles as a list string, for example "[合同法, 数据结构]".
        ViewPager vp = m.findViewById(R.id.vpCon);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < vp.getAdapter().getCount(); i++) out.add("" + vp.getAdapter().getPageTitle(i));
        return out.toString();
    }

    private static View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Types into the latest dialog's et field and submits with its btn.
     */
    private static void write(String s) {
        ((EditText) dialog(R.id.et)).setText(s);
        dialog(R.id.btn).performClick();
    }

    private static void edit(Activity a, String s) {
        type(a, R.id.clearEditText, s);
    }

    /**
     * A RecyclerView is read through its laid-out children, and a ListView through row. Each entry
     * is the tvTitle text when visible (empty otherwise), then "|", the name text, and "+" if the
     * name view is selected. For example "☆|财务管理学+".
     */
    private static String shown(Object list, int name) {
        List<String> out = new ArrayList<>();
        boolean rv = list instanceof RecyclerView;
        for (int i = 0; i < (rv ? ((RecyclerView) list).getChildCount() : rows((ListView) list)); i++) {
            View r = rv ? ((RecyclerView) list).getChildAt(i) : row((ListView) list, i);
            out.add((find(r, R.id.tvTitle).getVisibility() == View.VISIBLE ? text(r, R.id.tvTitle) : "") + "|" + text(r, name) + (find(r, name).isSelected() ? "+" : ""));
        }
        return out.toString();
    }

    private static void tap(ListView lv, String name) {
        // Every row whose tvContent equals the name is clicked, so duplicates are all tapped.
        for (int i = 0; i < rows(lv); i++) {
            View r = row(lv, i);
            if (text(r, R.id.tvContent).equals(name)) r.performClick();
        }
    }

    /** Scrolls to the end, where XListView asks for the next page. */
    private static void toEnd(ListView lv) {
        lv.setSelection(lv.getAdapter().getCount() - 1);
    }

    /** Scrolls to the end until the list has the given rows: it asks for more only once a load has ended. */
    private static void loadMore(ListView lv, int expectedRows) {
        // await reruns the block, scrolling again on each try until the count matches.
        await(() -> {
            toEnd(lv);
            return rows(lv) == expectedRows;
        });
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void majorAndCourseChoiceOutlastARestart() {
        newUser(randomPhone("136"), "[]");
        // Typing in the filter of a list that failed to load changes nothing.
        URL.HOME_URL = server.url() + "/gone";
        edit(open(MajorActivity.class, null), "学");
        URL.HOME_URL = server.url();
        // Nine majors are grouped by initial. A row that shares the previous letter shows an empty
        // title, so 会计学 after 汉语言文学 shows "|会计学".
        MajorActivity a = open(MajorActivity.class, null);
        RecyclerView rv = a.findViewById(R.id.reView);
        await(() -> rv.getChildCount() == 9);
        assertEquals("[F|法学, G|工商管理, H|汉语言文学, |会计学, J|计算机科学与技术, |金融学, R|人力资源管理, X|学前教育, Y|英语]", shown(rv, R.id.tv));
        rv.getChildAt(1).findViewById(R.id.tv).performClick();
        // Filtering by 学 leaves six rows, and none is selected although row 1 was tapped before.
        edit(a, "学");
        await(() -> rv.getChildCount() == 6);
        assertFalse(shown(rv, R.id.tv).contains("+"));
        // The filter dropped the tapped row's choice, so saving now sends nothing.
        click(a, R.id.baseTvRight);
        // tvN answers the save prompt. The next intent carries mCode "-1" because no choice is
        // left.
        click(a, R.id.tvN);
        assertEquals("-1", next(a).getStringExtra("mCode"));
        // After the filter, row 0 is 法学, whose mCode is 030101.
        rv.getChildAt(0).findViewById(R.id.tv).performClick();
        click(a, R.id.baseTvRight);
        await(a::isFinishing);
        Intent courses = next(a);
        assertEquals("030101", courses.getStringExtra("mCode"));
        CourseActivity c = open(CourseActivity.class, courses);
        ListView lv = c.findViewById(R.id.reView);
        await(() -> rows(lv) == 6);
        tap(lv, "合同法");
        click(c, R.id.baseTvRight);
        next(c);

        // A restart loads the user from the preferences again.
        BaseApplication.setUser(null);
        MainActivity m = main(null).get();
        // The tabs hold the chosen course, and the major is kept both after the reload and after a
        // new login.
        await(() -> tabs(m).equals("[合同法]"));
        assertEquals("法学", user().getMajorName());
        login(user().getName());
        assertEquals("法学", user().getMajorName());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void courseChoiceLoggedIn() {
        // The new user already follows 00067.
        newUser(randomPhone("136"), "[\"00067\"]");
        ActivityController<MainActivity> m = main(null);
        CourseActivity a = open(CourseActivity.class, new Intent().putExtra("mCode", "120202"));
        ListView lv = a.findViewById(R.id.reView);
        await(() -> rows(lv) == 7);
        // The followed course heads the list under ☆ and is selected; the others follow by
        // initial.
        assertEquals("[☆|财务管理学+, G|管理学原理, |国际贸易理论与实务, M|马克思主义基本原理概论, Q|企业管理概论, Y|英语（二）, Z|中国近现代史纲要]", shown(lv, R.id.tvContent));
        edit(a, "0014");
        // Filtering by 0014 leaves two rows. 国际贸易理论与实务 keeps the empty title it had in the full
        // list, even though it is now first.
        assertEquals("[|国际贸易理论与实务, Q|企业管理概论]", shown(lv, R.id.tvContent));
        edit(a, "");
        View bar = a.findViewById(R.id.sideBar);
        // A touch at 17.5/28 of the side bar's height falls in cell 17 of 28 equal cells, and the
        // overlay shows Q.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 17.5f * bar.getHeight() / 28, 0));
        assertEquals("Q", text(a, R.id.overlay));
        // 财务管理学 was selected, so tapping it removes it; the saved choice is 管理学原理 and 英语（二）.
        tap(lv, "财务管理学");
        tap(lv, "管理学原理");
        tap(lv, "英语（二）");
        click(a, R.id.baseTvRight);
        // Recreated, the home screen refreshes the tabs that it restored.
        m.recreate();
        m.newIntent(next(a));
        await(() -> tabs(m.get()).equals("[管理学原理, 英语（二）]"));
        assertEquals(2, api().getMyCourse().getList().size());
    }

    @Test
    public void courseChoiceTemporaryUser() {
        // A device id unique to each run gives a fresh temporary user with no courses.
        String device = "study-" + System.nanoTime();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
        ActivityController<MainActivity> m = main(null);
        // With no user, the home screen starts the course screen by itself; tapping llHint starts
        // it again.
        CourseActivity a = open(CourseActivity.class, next(m.get()));
        click(m.get(), R.id.llHint);
        assertEquals("CourseActivity", nextName(m.get()));
        ListView lv = a.findViewById(R.id.reView);
        await(() -> rows(lv) == 30);
        tap(lv, "数据结构");
        tap(lv, "合同法");
        click(a, R.id.baseTvRight);
        m.newIntent(next(a));
        // The tabs come out as 合同法 then 数据结构, not in the order they were tapped.
        await(() -> tabs(m.get()).equals("[合同法, 数据结构]"));
        assertEquals(2, api().getTmpUser(device).getUser().getArrFocusCourse().size());
    }

    @Test
    public void imTeacherPerKindOfUser() {
        // The login persists across loop passes. No user leads to login, the second user to
        // teacher registration, and the third to video course editing, and the course screen
        // finishes each time.
        String[] users = {null, "13700000003", "13900000000"};
        String[] screens = {"LoginActivity", "TeacherRegisterActivity", "VideoCourseEditActivity"};
        for (int i = 0; i < 3; i++) {
            if (users[i] != null) login(users[i]);
            CourseActivity a = open(CourseActivity.class, null);
            click(a, R.id.tvIMTeacher);
            assertEquals(screens[i], nextName(a));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void myCourses() {
        login("13800000000");
        MyCourseActivity a = open(MyCourseActivity.class, null);
        RecyclerView rv = a.findViewById(R.id.lv);
        await(() -> rv.getChildCount() == 3);
        assertEquals("中国近现代史纲要", text(rv.getChildAt(1), R.id.cb));
        click(a, R.id.baseTvRight);
        // The right button opens courses for the user's major, 120202.
        assertEquals("120202", next(a).getStringExtra("mCode"));
        newUser(randomPhone("136"), "[]");
        MyCourseActivity b = open(MyCourseActivity.class, null);
        // A user with no courses is sent to choose a major once loading has ended.
        await(() -> find(b, R.id.basePbLoading).getVisibility() == View.GONE);
        click(b, R.id.baseTvRight);
        assertEquals("MajorActivity", nextName(b));
    }

    @Test
    public void paperTabsPagingAndKeyPoints() {
        login("13800000000");
        MainActivity m = main(null).get();
        await(() -> tab(m, "00054") != null && rows(tab(m, "00054")) == 10);
        XListView lv = tab(m, "00054");
        assertEquals(View.VISIBLE, find(row(lv, -1), R.id.tvEmphasis).getVisibility());
        // The first page shows 10 papers and the second brings 12. Scrolling to the end again then
        // turns load-more off.
        loadMore(lv, 12);
        toEnd(lv);
        await(() -> !lv.isEnableLoadMore());
        // A refresh returns to the first 10 rows and turns load-more back on.
        lv.startLoading();
        await(() -> rows(lv) == 10 && lv.isEnableLoadMore());
        ((ViewPager) m.findViewById(R.id.vpCon)).setCurrentItem(2);
        await(() -> tab(m, "00015") != null && rows(tab(m, "00015")) == 3);
        // Course 00054 offers key points and 00015 does not.
        assertEquals(View.GONE, find(row(tab(m, "00015"), -1), R.id.tvEmphasis).getVisibility());
    }

    @Test
    public void paperContentTextJsonAndImage() {
        login("13800000000");
        CollectActivity c = open(CollectActivity.class, null);
        XListView lv = c.findViewById(R.id.lv);
        await(() -> rows(lv) == 2);
        // Row 1 opens a text paper, and row 0 a JSON paper with image items.
        row(lv, 1).performClick();
        View t = page(open(QuestionPaperConActivity.class, next(c)), QuestionPaperConFragment_Text.class);
        await(() -> text(t, R.id.tvCon).contains("2018年10月管理学原理真题"));
        row(lv, 0).performClick();
        QuestionPaperConActivity j = open(QuestionPaperConActivity.class, next(c));
        ListView items = page(j, QuestionPaperConFragment_Json.class).findViewById(R.id.listView);
        await(() -> items.getAdapter().getCount() == 6);
        click(row(items, 2), R.id.ivIcon);
        Intent img = next(j);
        // The image address is built from HOME_URL and /files/qp.
        assertEquals(URL.HOME_URL + "/files/qp/qp_5_1.png", img.getStringExtra("img"));
        ImgBrowserActivity b = open(ImgBrowserActivity.class, img);
        await(() -> ((ImageView) b.findViewById(R.id.pinchImg)).getDrawable() != null);
    }

    @Test
    public void videoPaperAndAnUnknownKind() {
        assertNotNull(page(paper("03708", 2, 15), QuestionPaperVideoConFragment.class));
        // An unknown type 9 shows the "format error" toast, yet the comment page is still added.
        QuestionPaperConActivity unknown = paper("03708", 9, 15);
        assertEquals("考题格式错误", toast());
        assertNotNull(page(unknown, QuestionPaperCommentListFragment.class));
    }

    @Test
    public void landscapeAndRatingPrompt() {
        QuestionPaperConActivity a = paper("00054", 0, 2);
        click(a, R.id.baseTvRight);
        // The landscape choice is kept: the next paper opens in landscape with its top bar shown,
        // and tvOrienT returns to portrait, where the bar is hidden.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        QuestionPaperConActivity b = paper("00054", 0, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, b.getRequestedOrientation());
        assertEquals(View.VISIBLE, find(b, R.id.rlTopBar).getVisibility());
        click(b, R.id.tvOrienT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
        assertEquals(View.GONE, paper("00054", 0, 2).findViewById(R.id.rlTopBar).getVisibility());
        login("13700000002");
        // For this user, the first three finish calls go through. The fourth is held back and
        // shows the rating prompt.
        for (int i = 0; i < 4; i++) {
            QuestionPaperConActivity x = paper("00054", 0, 2);
            x.finish();
            assertEquals(i < 3, x.isFinishing());
        }
        assertEquals("我觉得还可以？去留个评论吧!", text(dialog(R.id.tvContent), R.id.tvContent));
        dialog(R.id.tvLeft).performClick();
        // The left button of the prompt stores -5 under marketIndex.
        assertEquals(-5, SharedPreferenceManager.getInt("marketIndex"));
    }

    @Test
    public void examSettings() {
        QuestionPaperSettingActivity s = open(QuestionPaperSettingActivity.class, null);
        // Show-answer starts on. Both toggles are stored, so a new settings screen opens with the
        // changed values.
        assertTrue(((ToggleButton) s.findViewById(R.id.tbShowAnswer)).isChecked());
        click(s, R.id.tbShowAnswer);
        click(s, R.id.tbAlarm);
        QuestionPaperSettingActivity t = open(QuestionPaperSettingActivity.class, null);
        assertFalse(((ToggleButton) t.findViewById(R.id.tbShowAnswer)).isChecked());
        assertTrue(((ToggleButton) t.findViewById(R.id.tbAlarm)).isChecked());
    }

    @Test
    public void collectNeedsLoginAndToggles() {
        QuestionPaperConActivity a = paper("03708", 0, 14);
        View v0 = page(a, QuestionPaperConFragment_Text.class);
        await(() -> text(v0, R.id.tvCon).length() > 0);
        // Not logged in, collecting asks to log in, and the right button leads to LoginActivity.
        click(v0, R.id.ivCollect);
        assertEquals("请登录", text(dialog(R.id.tvContent), R.id.tvContent));
        dialog(R.id.tvRight).performClick();
        assertEquals("LoginActivity", nextName(a));
        newUser(randomPhone("136"), "[]");
        // The first pass collects the paper (one collected), and the second reopens it already
        // selected and uncollects it (zero).
        for (boolean on : new boolean[]{true, false}) {
            View v = page(paper("03708", 0, 14), QuestionPaperConFragment_Text.class);
            await(() -> text(v, R.id.tvCon).length() > 0);
            assertEquals(!on, find(v, R.id.ivCollect).isSelected());
            click(v, R.id.ivCollect);
            await(() -> find(v, R.id.ivCollect).isSelected() == on);
            assertEquals(on ? 1 : 0, api().getExamCollect(0).getData().size());
        }
    }

    @Test
    public void collectListPaging() {
        newUser(randomPhone("136"), "[]");
        // Twelve papers are collected through the API so the list needs a second page.
        for (int id = 1; id <= 12; id++) api().updateCollect(id, true);
        XListView lv = open(CollectActivity.class, null).findViewById(R.id.lv);
        await(() -> rows(lv) == 10);
        assertEquals("2023年10月管理学原理真题", text(row(lv, 0), R.id.tvTitle));
        // Ten rows per page, then 12 after loading more; a refresh returns to ten.
        loadMore(lv, 12);
        lv.startLoading();
        await(() -> rows(lv) == 10);
    }

    @Test
    public void commentsListPostAndReply() {
        QuestionPaperConActivity a = paper("00054", 1, 1);
        XListView lv = page(a, QuestionPaperCommentListFragment.class).findViewById(R.id.xListView);
        await(() -> rows(lv) == 10);
        View first = row(lv, 0);
        // The first comment shows three replies inline; row 1 has no "look all" link.
        assertEquals(3, ((ViewGroup) first.findViewById(R.id.llReply)).getChildCount());
        assertEquals(View.GONE, find(row(lv, 1), R.id.tvLookAll).getVisibility());
        loadMore(lv, 12);
        click(first, R.id.tvLookAll);
        // Paused, the image loader keeps the address each view asked for.
        ImageLoader.getInstance().pause();
        XListView detail = open(QuestionPaperCommentDetailActivity.class, next(a)).findViewById(R.id.xListView);
        String head = ImageLoader.getInstance().getLoadingUriForView((ImageView) find(row(detail, -1), R.id.ivHead));
        ImageLoader.getInstance().resume();
        // The head image address is the user folder URL of head_5.png followed by "_".
        assertTrue(head.startsWith(URL.getUrl("head_5.png", URL.FOLDER_USER) + "_"));
        await(() -> rows(detail) == 5);

        newUser(randomPhone("136"), "[]");
        // On opening, the comment page makes two list requests. The test waits for both and for
        // the refresh to end before posting.
        int n = requests("/app/getCommentList");
        View page = page(paper("00529", 1, 23), QuestionPaperCommentListFragment.class);
        XListView mine = page.findViewById(R.id.xListView);
        await(() -> requests("/app/getCommentList") == n + 2 && !mine.mPullRefreshing);
        click(page, R.id.tvComment);
        write("这套题不错");
        await(() -> rows(mine) == 1);
        // Replying on the new comment adds one reply under it.
        click(row(mine, 0), R.id.tvRp);
        write("同感");
        await(() -> ((ViewGroup) find(row(mine, 0), R.id.llReply)).getChildCount() == 1);
    }

    @Test
    public void commentDetailPagingByFirstId() {
        newUser(randomPhone("136"), "[]");
        int id = api().commentCommit("0", "22", "求解析").data.getId();
        // Eleven replies, one more than a page, on a new comment.
        for (int i = 0; i < 11; i++) api().commitCommentS("0", "" + id, "回复" + i);
        QuestionPaperConActivity a = paper("00529", 0, 22);
        XListView lv = page(a, QuestionPaperCommentListFragment.class).findViewById(R.id.xListView);
        await(() -> rows(lv) == 1);
        click(row(lv, 0), R.id.tvLookAll);
        int n = requests("/app/getCommentReply");
        XListView detail = open(QuestionPaperCommentDetailActivity.class, next(a)).findViewById(R.id.xListView);
        await(() -> requests("/app/getCommentReply") == n + 2 && rows(detail) == 10);
        // Replies come newest first, so row 0 is 回复10.
        assertEquals("回复10", text(row(detail, 0), R.id.tvCon));
        // A reply added after the first page has loaded. Paging by the first id keeps it from
        // shifting the second page.
        api().commitCommentS("0", "" + id, "插队");
        // A failed load-more asks for the same page next time. The end is reached again until it
        // is asked for, as a load still running takes no other.
        URL.HOME_URL = server.url() + "/gone";
        await(() -> {
            toEnd(detail);
            return requests("/gone/app/getCommentReply") > 0;
        });
        URL.HOME_URL = server.url();
        loadMore(detail, 11);
        // The second page brings only 回复0 as row 10, without the reply added in between.
        assertEquals("回复0", text(row(detail, 10), R.id.tvCon));
    }
}
