/*
 * Drives the news tab of the app under Robolectric against the test server and checks what the
 * user sees. openNews sets the saved province and a simulated GPS fix, starts the main activity
 * and waits for the news fragment inside the second tab. It keeps that fragment and its list in
 * fields, which the helpers rows, row and shownProvince then read. AreaGeocoder stands in for the
 * device geocoder, so a fix turns into a province. Tests that open another screen take its intent
 * with next and build that activity themselves; for web pages they compare the loaded URL and
 * fetch that URL's body from the server.
 */
package com.garnoza.ydzikao.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.ServerTestCase;
import com.garnoza.ydzikao.app.AppUtil;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.ProvinceListActivity;
import com.garnoza.ydzikao.business.news.NewsDetailActivity;
import com.garnoza.ydzikao.model.home.NewsBlock;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.WebViewActivity;
import com.garnoza.ydzikao.widget.xlist.XListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = NewsTest.AreaGeocoder.class)
public class NewsTest extends ServerTestCase {

    /** The device's geocoder in these tests: the admin area of a few known places, nothing elsewhere. */
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        /**
         * Each row is a latitude, a longitude and the admin area name the geocoder answers for
         * points near them.
         */
        static final Object[][] AREAS = {{40.84, 111.75, "内蒙古自治区"}, {23.13, 113.26, "广东省"}};

        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the app ask it for an address at all.
            return true;
        }

        /**
         * A place matches when the point lies within one degree of it on both axes, and max is not
         * applied. For example (23.13, 113.26) gives one address with admin area 广东省, while (0.5,
         * 0.5) gives an empty list.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> out = new ArrayList<>();
            for (Object[] a : AREAS) {
                if (Math.abs(lat - (Double) a[0]) < 1 && Math.abs(lon - (Double) a[1]) < 1) {
                    Address address = new Address(Locale.CHINA);
                    address.setAdminArea((String) a[2]);
                    out.add(address);
                }
            }
            return out;
        }
    }

    /**
     * These are set by openNews and read by the helpers, so each test that uses them calls
     * openNews first.
     */
    private MainActivity main;
    private Fragment news;
    private XListView lv;

    /** Opens the app past the agreement with a saved province (null: none) and a last fix (none when empty); waits for the news rows. */
    private void openNews(String saved, double... fix) {
        Context app = RuntimeEnvironment.getApplication();
        // A null province removes the saved key, so the app has to fall back to the fix or to its
        // default.
        if (saved == null) {
            SharedPreferenceManager.remove("provinceName");
        } else {
            SharedPreferenceManager.putString("provinceName", saved);
        }
        // With no coordinates no location is simulated. A given fix is stamped with the current
        // time.
        if (fix.length > 0) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(fix[0]);
            l.setLongitude(fix[1]);
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        }
        // A phone's screen starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        main = main(null).get();
        // The lambda assigns news as it polls, so the field holds the fragment once the wait ends.
        // That fragment is the child with id fragment inside the fragment at index 1 of
        // mFragments, and its view must exist before the list can be looked up.
        await(() -> (news = main.mFragments.get(1).getChildFragmentManager().findFragmentById(R.id.fragment)) != null
                && news.getView() != null);
        lv = news.getView().findViewById(R.id.lv);
        // Rows come from the server, so the list is only usable once at least one is shown.
        await(() -> rows().getCount() > 0);
    }

    private ListAdapter rows() {
        // Unwrapping the header view adapter makes counts and items cover only the news rows, not
        // the list's header and footer views.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private String shownProvince() {
        // This is the province label on the news screen; the tests expect it without the
        // administrative suffix.
        return ((TextView) news.getView().findViewById(R.id.tvRigth)).getText().toString();
    }

    private NewsBlock row(int i) {
        return (NewsBlock) rows().getItem(i);
    }

    /** The next activity that a started, skipping others (the temporary user's course choice). */
    private static Intent next(Activity a, Class<?> cls) {
        // A one-element array lets the lambda hand the match back out.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent it;
            // Each poll drains the queue of started activities. Intents of other classes are
            // consumed here, so a later call can no longer find them.
            while ((it = shadowOf(a).getNextStartedActivity()) != null) {
                if (it.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = it;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Builds the web page screen from the intent and returns what the server serves for the URL it loads. */
    private static String webPage(Intent intent, String expectedUrl) {
        WebViewActivity web = open(WebViewActivity.class, intent);
        // The web screen must load exactly this URL. The server is then asked for the same URL
        // directly, so the caller checks what that page contains rather than how it renders.
        assertEquals(expectedUrl, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        return HttpReq.getIncetence().requesStringData(expectedUrl, "", 0);
    }

    private void pullDown() {
        // Jumping to the top first makes the drag start from the start of the list.
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        float y = 100;
        // The finger goes down at y 100, and ten moves of 30 px end at y 400, a 300 px drag,
        // before it lifts. The 500 ms idle afterwards lets the release be handled.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 0; i < 10; i++) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y += 30, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void scrollToEnd() {
        // lv counts header and footer views as well, so this selects the very last view of the
        // list.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void provinceFromTheLocationLoadsItsNews() {
        // With no saved province, a fix near the first AREAS entry decides the province.
        openNews(null, 40.84, 111.75);
        // The shown name drops the 自治区 suffix of the geocoder's answer, and two rows come back for
        // that province.
        assertEquals("内蒙古", shownProvince());
        assertEquals(2, rows().getCount());
        assertTrue(row(0).getTitle().startsWith("内蒙古"));
    }

    @Test
    public void locatedProvinceIsCutAndBeijingIsTheDefault() {
        // No fix gives the default 北京. A fix that matches no entry, (0.5, 0.5), gets no address
        // and also falls back. The 广东省 fix shows 广东 with four rows.
        openNews(null);
        assertEquals("北京", shownProvince());
        assertTrue(row(0).getTitle().startsWith("北京"));
        openNews(null, 0.5, 0.5);
        assertEquals("北京", shownProvince());
        openNews(null, 23.13, 113.26);
        assertEquals("广东", shownProvince());
        assertEquals(4, rows().getCount());
    }

    @Test
    public void savedProvinceIsUsedAtOnce() {
        // The saved province wins over the fix, which on its own would give 内蒙古.
        openNews("上海", 40.84, 111.75);
        assertEquals("上海", shownProvince());
        assertEquals(3, rows().getCount());
        assertTrue(row(0).getTitle().startsWith("上海"));
    }

    @Test
    public void provinceListSortsAndTheChoiceIsSavedAndLoaded() {
        openNews(null);
        // Tapping the province label makes main start the province list; the test builds that
        // screen from the captured intent.
        news.getView().findViewById(R.id.tvRigth).performClick();
        Intent choice = next(main, ProvinceListActivity.class);
        ProvinceListActivity list = open(ProvinceListActivity.class, choice);
        ListView reView = list.findViewById(R.id.reView);
        await(() -> reView.getAdapter().getCount() == 34);
        List<String> headers = new ArrayList<>();
        View guangdong = null;
        // Each row is rendered through the adapter. A row's title is visible only when the row
        // starts a section, so the visible titles give the section headers in order. The first
        // four rows must be the four municipalities, with 北京市 first.
        for (int i = 0; i < 34; i++) {
            View v = reView.getAdapter().getView(i, null, reView);
            TextView title = v.findViewById(R.id.tvTitle);
            if (title.getVisibility() == View.VISIBLE) {
                headers.add(title.getText().toString());
            }
            String name = ((TextView) v.findViewById(R.id.tv)).getText().toString();
            if (i == 0) {
                assertEquals("北京市", name);
            }
            if (i < 4) {
                assertTrue(Arrays.asList("北京市", "上海市", "天津市", "重庆市").contains(name));
            }
            if (name.equals("广东省")) {
                guangdong = v.findViewById(R.id.tv);
            }
        }
        // The ☆ section holds the rows placed ahead of the letters, and only letters that have
        // provinces get a header.
        assertEquals(Arrays.asList("☆", "A", "F", "G", "H", "J", "L", "N", "Q", "S", "T", "X", "Y", "Z"), headers);

        View sideBar = list.findViewById(R.id.sideBar);
        TextView overlay = list.findViewById(R.id.overlay);
        // This touches the middle of slot index 8 when the bar is split into 28 equal slots; the
        // test expects that slot to be H.
        float y = sideBar.getHeight() * 8.5f / 28;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("H", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The touch must scroll the list so that its first visible row is the first row of the H
        // section.
        assertEquals(list.getPositionForSection("H"), reView.getFirstVisiblePosition());
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        // After the finger lifts, the overlay hides after a delay, and 1.1 s of idle lets that
        // hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, overlay.getVisibility());

        // Choosing a row finishes the list with a result. receiveResult hands that result to main
        // as if the list had returned, and the news then reloads for 广东 and saves the shortened
        // name.
        guangdong.performClick();
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(choice, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        await(() -> rows().getCount() == 4);
        assertEquals("广东", shownProvince());
        assertEquals("广东", SharedPreferenceManager.getString("provinceName"));
    }

    @Test
    public void newsListRefreshesLoadsMoreAndOpensTheWebPage() {
        openNews("北京");
        // For 北京 the first page holds 10 rows and the next page 3 more, newest first, so ids run
        // from 13 down to 1. A pull-down refresh goes back to the first page only.
        assertEquals(10, rows().getCount());
        scrollToEnd();
        await(() -> rows().getCount() == 13);
        assertEquals(13, row(0).getId());
        assertEquals(1, row(12).getId());
        pullDown();
        await(() -> rows().getCount() == 10);

        // The first child opens the web page of the first row, id 13, and that page must contain
        // the row's title.
        lv.getChildAt(0).performClick();
        String url = URL.HOME_URL + "/app/newsContentWeb/13";
        assertTrue(webPage(next(main, WebViewActivity.class), url).contains(row(0).getTitle()));
    }

    @Test
    public void pagingStopsAtTheLastPageAndAFailedRefreshKeepsTheRows() throws Exception {
        openNews("北京");
        scrollToEnd();
        await(() -> rows().getCount() == 13);
        scrollToEnd();
        // Scrolling to the end again after the last page still reaches the server, which makes at
        // least three list requests in all. The rows must stay at 13 with the oldest last.
        await(() -> server.logLines().stream().filter(l -> l.contains("/app/newsListByProvinceName")).count() >= 3);
        // The sleep and idle give a late answer time to reach the list before the counts are
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, rows().getCount());
        assertEquals(1, row(12).getId());

        // Port 1 on the loopback address refuses connections, so the refresh fails. The list must
        // keep its rows, show the toast and leave the refreshing state.
        URL.HOME_URL = "http://127.0.0.1:1";
        pullDown();
        await(() -> "网络连接失败".equals(toast()));
        assertEquals(13, rows().getCount());
        assertFalse(lv.mPullRefreshing);

        // A touch while a refresh is waiting for the server leaves the loading icon turning.
        URL.HOME_URL = server.url();
        // Once the server URL is back, the block holds the monitor of the object in the server's
        // private field s for its whole length. startLoading, the touch and the check of the
        // loading icon's animation all run while that lock is held.
        Field store = server.getClass().getDeclaredField("s");
        store.setAccessible(true);
        synchronized (store.get(server)) {
            lv.startLoading();
            long t = SystemClock.uptimeMillis();
            lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("LoadingRotateAnimation", lv.getAnimation().getClass().getSimpleName());
        }
    }

    @Test
    public void newsDetailShowsTheContent() {
        // Opening the detail screen directly for news id 1, the content must appear as text with
        // the HTML tags rendered away.
        NewsDetailActivity detail = open(NewsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("id", 1));
        TextView tvCon = detail.findViewById(R.id.tvCon);
        await(() -> tvCon.getText().length() > 0);
        assertTrue(tvCon.getText().toString().contains("北京市2024年4月高等教育自学考试报名通知"));
        assertFalse(tvCon.getText().toString().contains("<p>"));
    }

    @Test
    public void privacyPageOpensFromTheAgreementAndTheMePage() {
        Context app = RuntimeEnvironment.getApplication();
        // The agreement flag is keyed by the app's version code. With it set, starting the main
        // activity shows the agreement dialog that the next lines read.
        SharedPreferenceManager.putBoolean("isShowAgreement" + AppUtil.getVersionCode(app), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span must cover exactly the link text, and clicking it opens the
        // privacy page.
        assertEquals("用户协议及隐私声明", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(content);
        String url = URL.HOME_URL + "/static/privacy.jsp";
        assertTrue(webPage(next(activity, WebViewActivity.class), url).contains("用户协议及隐私声明"));

        // tvRight on the dialog gets past the agreement. The privacy entry that then appears must
        // open the same URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        await(() -> activity.findViewById(R.id.tvPrivacy) != null);
        activity.findViewById(R.id.tvPrivacy).performClick();
        assertTrue(webPage(next(activity, WebViewActivity.class), url).contains("用户协议及隐私声明"));
    }
}
