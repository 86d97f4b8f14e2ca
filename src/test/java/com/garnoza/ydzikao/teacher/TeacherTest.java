/*
 * Robolectric tests that drive the teacher screens against the test server that ServerTestCase
 * provides. They cover registering as a teacher, the teacher home and me pages, building and
 * uploading a video course, and the course detail layout. A click that starts a screen is read
 * back with next(), and open() builds the target from that intent. When the target finishes, its
 * result is handed back with receiveResult, because the test plays both sides. Pickers and popups
 * are answered by the helpers at the top, and server state is read or changed straight through
 * HttpReq where the screens alone cannot show it.
 */
package com.garnoza.ydzikao.teacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.ServerTestCase;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.AdviseActivity;
import com.garnoza.ydzikao.business.me.CourseActivity;
import com.garnoza.ydzikao.business.me.PersonInfoActivity;
import com.garnoza.ydzikao.business.me.ProvinceListActivity;
import com.garnoza.ydzikao.business.me.SettingActivity;
import com.garnoza.ydzikao.business.teacher.BalanceActivity;
import com.garnoza.ydzikao.business.teacher.SelectCourseActivity;
import com.garnoza.ydzikao.business.teacher.TeacherMeFragment;
import com.garnoza.ydzikao.business.teacher.TeacherRegisterActivity;
import com.garnoza.ydzikao.business.teacher.UploadService;
import com.garnoza.ydzikao.business.teacher.VideoCourseDetailActivity;
import com.garnoza.ydzikao.business.teacher.VideoCourseEditActivity;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TeacherTest extends ServerTestCase {

    /**
     * The decor view, so text() and type() can search the whole window of an activity.
     */
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Each call makes a new temporary directory, so two files with the same name never clash. The
     * file holds size zero bytes, and size 0 gives an empty file, as the second video uses. The
     * IOException is rethrown as AssertionError so that callers, lambdas among them, need no
     * throws clause.
     */
    private static File file(String name, int size) {
        try {
            File f = new File(Files.createTempDirectory("t").toFile(), name);
            Files.write(f.toPath(), new byte[size]);
            return f;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the album, camera or video picker the screen just opened. */
    private static void answerPicker(Activity a, String action, Intent answer) {
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker is also in the list that next reads; it is taken from there too, so next
        // waits for the screen that the code starts afterwards.
        assertEquals(action, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(action, pick.intent.getAction());
        // Hands the answer back as RESULT_OK, which reaches the activity's onActivityResult with
        // the request code it used when it started the picker.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, answer);
    }

    /**
     * Clicking the image opens a popup with album and camera rows. The album answer is the URI of
     * a 2048-byte file. The camera answer is a 320 x 200 bitmap in the "data" extra. Waiting for
     * the popup to close keeps a later getLatestPopupWindow from returning this one.
     */
    private static void pickPicture(Activity a, int view, boolean album) {
        a.findViewById(view).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(album ? R.id.tvPhotos : R.id.tvTakePicture).performClick();
        answerPicker(a, album ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, album
                ? new Intent().setData(Uri.fromFile(file("cert.jpg", 2048)))
                : new Intent().putExtra("data", Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
        await(() -> !popup.isShowing());
    }

    /** The page a main tab shows for the current user. */
    private static Fragment page(MainActivity m, int tab) {
        // The child page is placed after the tabs exist, so this waits for all three tab fragments
        // and for the page in R.id.fragment of the asked tab. These tests use 0 for home and 2 for
        // the me page.
        await(() -> m.mFragments.size() == 3 && m.mFragments.get(tab).getChildFragmentManager().findFragmentById(R.id.fragment) != null);
        return m.mFragments.get(tab).getChildFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void registrationChecksTheFieldsInOrderThenShowsTheTeacherPages() {
        newUser("13688000001", "[\"00054\"]");
        CourseActivity c = open(CourseActivity.class, null);
        c.findViewById(R.id.tvIMTeacher).performClick();
        // The click on tvIMTeacher started the register screen, which is built from the intent it
        // used.
        TeacherRegisterActivity a = open(TeacherRegisterActivity.class, next(c));
        // With nothing filled, the first check to fail is the province.
        a.findViewById(R.id.tvSubmit).performClick();
        assertEquals("请选择省份", toast());
        a.findViewById(R.id.tvProvince).performClick();
        Intent forProvince = next(a);
        ProvinceListActivity p = open(ProvinceListActivity.class, forProvince);
        ListView list = p.findViewById(R.id.reView);
        await(() -> list.getAdapter().getCount() > 0);
        View first = row(list, 0);
        first.findViewById(R.id.tv).performClick();
        // Passes the province list's result code and intent to the register screen as if the list
        // had finished.
        shadowOf(a).receiveResult(forProvince, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(text(first, R.id.tv), text(root(a), R.id.tvProvince));

        // Each field in the code's order: its prompt, then filling it moves on to the next one.
        String[] prompts = {"请输入昵称", "请选择头像", "请输入真实姓名", "请输入联系电话", "请上传资质文件"};
        Runnable[] fills = {() -> type(root(a), R.id.etNickName, "李老师"), () -> pickPicture(a, R.id.ivHead, false),
                () -> type(root(a), R.id.etName, "李雷"), () -> type(root(a), R.id.etPhone, "13688000001"),
                () -> pickPicture(a, R.id.ivTId, true)};
        // At step i the fields before i are already filled, so the toast names field i. For
        // example, after the nickname (i = 1) it asks for the head. The head comes from the camera
        // and the certificate from the album.
        for (int i = 0; i < prompts.length; i++) {
            a.findViewById(R.id.tvSubmit).performClick();
            assertEquals(prompts[i], toast());
            fills[i].run();
        }
        // With all five fields filled, submit leaves for MainActivity instead of showing a toast.
        a.findViewById(R.id.tvSubmit).performClick();
        Intent home = next(a);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Both the server's record and the stored user must now be marked teacher.
        assertTrue(user().isTeacher() && SharedPreferenceManager.getUser().isTeacher());

        MainActivity m = main(home).get();
        View header = page(m, 0).getView();
        // The header fills in asynchronously, so the name is awaited before the other fields are
        // read. A new application shows 审核中.
        await(() -> "李雷".equals(text(header, R.id.tvName)));
        assertEquals("李老师", text(header, R.id.tvNickName));
        assertEquals("审核中", text(header, R.id.tvStatus));
        assertTrue(page(m, 2) instanceof TeacherMeFragment);
    }

    @Test
    public void teacherHomeShowsTheInfoAndRefreshesTheCourseList() {
        // On the test server this account is the approved teacher 王芳 with one course, as the
        // asserts below show.
        login("13900000000");
        MainActivity m = main(null).get();
        View v = page(m, 0).getView();
        com.garnoza.ydzikao.widget.xlist.XListView lv = v.findViewById(R.id.xListView);
        await(() -> rows(lv) == 1);
        assertEquals("王芳", text(v, R.id.tvName));
        assertEquals("王老师", text(v, R.id.tvNickName));
        assertEquals("通过", text(v, R.id.tvStatus));
        // With a second course on the server a refresh shows both, in place of the first page.
        String res = HttpReq.getIncetence().requesStringData(URL.HOME_URL + "/teacher/insertCourseVideoInfo",
                HttpReq.getIncetence().getParams("title", "第二门", "des", "", "price", "10"), 1);
        assertTrue(res.contains("\"code\":0"));
        // startLoading starts the list's refresh, which reloads the first page from the server.
        lv.startLoading();
        await(() -> rows(lv) == 2);
        // Both the home icon and tvSelect must open the course editor.
        for (int add : new int[]{R.id.ivHome, R.id.tvSelect}) {
            v.findViewById(add).performClick();
            assertEquals(VideoCourseEditActivity.class.getName(), next(m).getComponent().getClassName());
        }
    }

    @Test
    public void teacherMePageShowsTheUserAndOpensEachRow() {
        login("13900000000");
        MainActivity m = main(null).get();
        View v = page(m, 2).getView();
        assertEquals("王老师", text(v, R.id.tvLogin));
        ImageView head = v.findViewById(R.id.ivHead);
        // The head comes from the teacher folder of the server (120 x 120).
        await(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 120);
        Object[][] rows = {{R.id.llLogin, PersonInfoActivity.class}, {R.id.rlSet, SettingActivity.class},
                {R.id.rlOpinion, AdviseActivity.class}, {R.id.rlBalance, BalanceActivity.class}};
        Intent it = null;
        for (Object[] row : rows) {
            v.findViewById((Integer) row[0]).performClick();
            it = next(m);
            assertEquals(((Class<?>) row[1]).getName(), it.getComponent().getClassName());
        }
        // The balance screen built from that intent shows 0.00 for this account.
        assertEquals("0.00", text(root(open(BalanceActivity.class, it)), R.id.tvBalance));
    }

    @Test
    public void videoCourseEditChecksThenUploadsEachVideoWithItsStatus() throws Exception {
        newUser("13688000002", "[\"00054\"]");
        // Registers this user as a teacher through the upload endpoint directly, with a head and a
        // certificate image, instead of the register screen.
        String reg = HttpReq.getIncetence().upload(URL.HOME_URL + "/teacher/uploadTeacherInfo", HttpReq.getIncetence().getParams(
                "provinceId", "1", "nickName", "赵老师", "name", "赵", "phone", "13688000002"),
                Arrays.asList(file("h.jpg", 100).getPath(), file("c.jpg", 100).getPath()), null);
        assertTrue(reg.contains("\"code\":0"));

        // The controller is kept so the test can recreate and destroy the screen later.
        ActivityController<VideoCourseEditActivity> ctl = Robolectric.buildActivity(VideoCourseEditActivity.class).setup();
        VideoCourseEditActivity a = ctl.get();
        a.findViewById(R.id.tvCourse).performClick();
        Intent forCourse = next(a);
        SelectCourseActivity s = open(SelectCourseActivity.class, forCourse);
        RecyclerView rv = s.findViewById(R.id.reView);
        RecyclerView.Adapter ad = rv.getAdapter();
        await(() -> ad.getItemCount() > 0);
        int all = ad.getItemCount();
        // Sorted by first letter: each letter heads one run, the letters in order.
        List<String> letters = new ArrayList<>();
        // Each position is bound into a new holder, so every row is read whether or not it is laid
        // out. A letter heading is visible only on the row that starts its run.
        for (int i = 0; i < all; i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
            ad.bindViewHolder(h, i);
            if (h.itemView.findViewById(R.id.tvTitle).getVisibility() == View.VISIBLE) letters.add(text(h.itemView, R.id.tvTitle));
        }
        // Headings must already be in order with no repeats. For example, [A, B, A] becomes [A, B]
        // after distinct and sort, which differs and fails.
        assertEquals(letters.stream().distinct().sorted().collect(java.util.stream.Collectors.toList()), letters);
        // Typing in the search box narrows the list to courses whose content contains 管理.
        type(root(s), R.id.clearEditText, "管理");
        assertTrue(ad.getItemCount() > 0 && ad.getItemCount() < all);
        RecyclerView.ViewHolder found = ad.createViewHolder(rv, 0);
        ad.bindViewHolder(found, 0);
        assertTrue(text(found.itemView, R.id.tvContent).contains("管理"));
        found.itemView.performClick();
        shadowOf(a).receiveResult(forCourse, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The course field shows the code, three spaces, then the content.
        String code = text(found.itemView, R.id.tvCode), label = code + "   " + text(found.itemView, R.id.tvContent);
        assertEquals(label, text(root(a), R.id.tvCourse));

        ListView lv = a.findViewById(R.id.listView);
        // A 300000-byte video and an empty one, so the server accepts the first upload and refuses
        // the second.
        File[] picked = {file("lesson1.mp4", 300000), file("lesson2.mp4", 0)};
        for (int i = 0; i < picked.length; i++) {
            a.findViewById(R.id.tvAddVideo).performClick();
            answerPicker(a, Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picked[i])));
            // Copied to an effectively final local so the lambda can use it.
            int count = i + 1;
            await(() -> lv.getAdapter().getCount() == count);
        }
        View second = row(lv, 1);
        // A new row's title defaults to the file name without its extension.
        assertEquals("lesson2", text(second, R.id.etTitle));

        // 提交 checks the title, the price, then each video's title.
        View submit = a.findViewById(R.id.baseTvRight);
        submit.performClick();
        assertEquals("请填写主标题", toast());
        type(root(a), R.id.etTitle, "管理学精讲");
        submit.performClick();
        assertEquals("请填写价格", toast());
        type(root(a), R.id.etPrice, "20");
        // Clearing the second title makes the check reach the videos. The toast numbers them from
        // 1, so it ends in 2.
        type(second, R.id.etTitle, "");
        submit.performClick();
        assertEquals("请填写内容2", toast());
        type(second, R.id.etTitle, "第二讲");
        submit.performClick();
        await(() -> "提交成功".equals(toast()));
        // Submitting started UploadService. Robolectric only records the start, so the service is
        // run by hand below with this intent.
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), svc.getComponent().getClassName());
        // A screen recreated, as on rotation, keeps its course and rows for the service's progress.
        ctl.recreate();
        assertEquals(label, text(root(ctl.get()), R.id.tvCourse));
        ListView rows = ctl.get().findViewById(R.id.listView);
        // After recreation the first row still shows its uploading section.
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.llUploading).getVisibility());

        // The server's answers wait on its store while the rows show the bytes sent.
        Field store = server.getClass().getDeclaredField("s");
        store.setAccessible(true);
        // While the lock is held, both rows reach 100 percent, but the first still says 上传中
        // because its answer has not come back.
        synchronized (store.get(server)) {
            Robolectric.buildIntentService(UploadService.class, svc).create().startCommand(0, 1);
            await(() -> ((ProgressBar) row(rows, 0).findViewById(R.id.progressBar)).getProgress() == 100
                    && ((ProgressBar) row(rows, 1).findViewById(R.id.progressBar)).getProgress() == 100);
            assertEquals("上传中", text(row(rows, 0), R.id.tvStatus));
        }
        // The empty video is refused.
        await(() -> "完成".equals(text(row(rows, 0), R.id.tvStatus)) && "失败".equals(text(row(rows, 1), R.id.tvStatus)));
        // An upload that gets no answer marks its row failed too.
        URL.HOME_URL = "http://127.0.0.1:1";
        Robolectric.buildIntentService(UploadService.class, svc).create().startCommand(0, 1);
        await(() -> "失败".equals(text(row(rows, 0), R.id.tvStatus)));
        // Points requests back at the test server for the check below.
        URL.HOME_URL = server.url();

        // Reads the first course from the server. It holds one video, lesson1: the empty one was
        // refused, and the retry never connected.
        JsonObject info = new JsonParser().parse(HttpReq.getIncetence().requesStringData(URL.HOME_URL + "/teacher/getCoureseVideoInfo",
                "", 0)).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("管理学精讲", info.get("title").getAsString());
        assertEquals(code, info.get("courseNo").getAsString());
        assertEquals(1, info.getAsJsonArray("videos").size());
        assertEquals("lesson1", info.getAsJsonArray("videos").get(0).getAsJsonObject().get("title").getAsString());
        // Ends the activity this controller made.
        ctl.destroy();
    }

    @Test
    public void videoCourseDetailShowsItsLayout() {
        VideoCourseDetailActivity a = open(VideoCourseDetailActivity.class, null);
        // The first child of the content frame is the screen's inflated layout, and its first
        // child is the title text.
        ViewGroup content = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(a.getString(R.string.video_course_detail), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
