/*
 * Hosts the app's three-tab home screen and gates it behind an agreement dialog that is shown once
 * per app version. onCreate either shows the dialog or goes straight to initData. Agreeing stores
 * the flag and continues into initData, which asks for phone-state and coarse-location
 * permissions. Once they are granted, it either fetches a temporary user or restores the saved one
 * and checks for updates, then builds the tabs in initHomeView. The pager, the bottom-bar arrays
 * and mFragments stay aligned by index, and refreshes and activity results fan out to every
 * fragment in mFragments.
 */
package com.garnoza.ydzikao.business;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.AppUtil;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.app.VersionManager;
import com.garnoza.ydzikao.business.me.CourseActivity;
import com.garnoza.ydzikao.model.home.LoginResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.FileUtil;
import com.garnoza.ydzikao.utils.PermissionUtil;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.MainViewPager;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.widget.WebViewActivity;
import com.garnoza.ydzikao.widget.indicator.MyPageIndicator;

import java.io.Serializable;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements MyPageIndicator.OnPageChangeListener {
    /**
     * Static so other screens can ask for a refresh; onStart consumes it, refreshing the pages
     * once and then clearing it.
     */
    public static boolean isRefresh;
    /**
     * Holds the tab pages in bottom-bar order, filled by initHomeView; it stays empty if the
     * permissions are refused.
     */
    public ArrayList<BaseFragment> mFragments = new ArrayList<>();
    LinearLayout radioGroup;
    /**
     * Index i of both arrays matches child i of the bottom bar and page i of the pager.
     */
    TextView[] tvBarItem = new TextView[3];
    ImageView[] ivBarItem = new ImageView[3];
    ContentPageAdapter pageAdapter;
    private MainViewPager mVp;
    /**
     * True during the two seconds after a first back press; a second press inside that window
     * exits.
     */
    private boolean isFinish;
    private boolean isShowFirstDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The key carries the version code, so each new version shows the agreement again, e.g.
        // version 12 reads "isShowAgreement12", which defaults to true and shows the dialog.
        if (SharedPreferenceManager.getBoolean("isShowAgreement" + AppUtil.getVersionCode(this), true)) {
            showAgreementDialog();
        } else {
            initData();
        }

    }

    private void initData() {
        PermissionUtil.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionUtil.Result() {
            @SuppressLint("MissingPermission")
            @Override
            public void result(boolean granted) {
                // When the permissions are refused nothing else runs, so no tabs are built.
                if (granted) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String imei = telephonyManager.getDeviceId();
                    FileUtil.makeDir(MainActivity.this);
                    // A login type of -1 gets a temporary account tied to the device id; any other
                    // type restores the saved user and checks for an app update.
                    if (BaseApplication.getCurrentUser().getLoginType() == -1) {
                        requestTmpUser(imei);
                    } else {
                        BaseApplication.setUser(SharedPreferenceManager.getUser());
                        VersionManager mVersion = new VersionManager();
                        mVersion.checkAppUpdate(MainActivity.this);
                    }
                    // Tabs are built in both branches right away, while the temporary-user request
                    // is still running.
                    initHomeView();
                }
            }
        });
    }

    public void showAgreementDialog() {
        isShowFirstDialog = true;
        String content = getResources().getString(R.string.agreement_con, "《" + "用户协议及隐私声明" + "》");
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.text_blue));
        // The highlighted name is 9 characters long, so the clickable span runs from its first
        // character to start + 9.
        int start = content.indexOf("用户协议及隐私声明");
        style.setSpan(new NoLineClickSpan(R.color.text_blue), start, start + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        DialogUtil.instance().showDialogConfirmS(this, "用户协议及隐私声明", style, "暂不使用", "同意", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are told apart by their tags: only the one tagged "同意" stores the flag
                // and continues; any other button closes the activity.
                if ("同意".equals(v.getTag())) {
                    isShowFirstDialog = false;
                    // Stored before initData so the dialog does not appear again for this version.
                    SharedPreferenceManager.putBoolean("isShowAgreement" + AppUtil.getVersionCode(MainActivity.this), false);
                    initData();
                    DialogUtil.instance().cancel();
                } else {
                    MainActivity.super.finish();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for the already running activity makes every OnPage fragment rebuild
        // itself, so role-dependent pages match the current user.
        refreshChildPage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRefresh) {
            refreshChildPage();
            isRefresh = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every page receives every result; no request code is filtered here.
        for (Fragment fragment : mFragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void refreshChildPage() {
        for (Fragment fragment : mFragments) {
            if (fragment instanceof BaseFragment.OnPage) {
                ((BaseFragment.OnPage) fragment).refreshPage();
            }
        }
    }

    private void requestTmpUser(final String IMEI) {
        showLoading("加载中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String param) {
                // The outcome is reduced to the string "true" or "false" for onPostExecute; a
                // response without a user gives "false" and stores nothing.
                LoginResult userResult = RequestAction.getInstance().getTmpUser(IMEI);

                if (userResult.getUser() == null) {
                    return "false";
                }
                // Stores the returned user and its password as the current login before
                // CourseActivity is opened.
                LoginBegin.setUserInfo(userResult.getUser(), userResult.getUser().getPassword());
                return "true";
            }

            @Override
            public void onPostExecute(Serializable s, String msg) {
                dismissLoading();

                String result = (String) s;
                // Only a successful temporary login moves on to CourseActivity; on "false" the
                // user stays on the home screen with no message.
                if ("true".equals(result)) {
                    toActivity(CourseActivity.class);
                }
            }
        });
    }

    private void initHomeView() {
        mFragments.add(new MainFragment1());
        mFragments.add(new MainFragment2());
        mFragments.add(new MainFragment3());
        // 内容区
        mVp = findViewById(R.id.mVp);
        pageAdapter = new ContentPageAdapter(getSupportFragmentManager());
        mVp.setAdapter(pageAdapter);
        // With three pages, a limit of 3 keeps every page alive, so switching tabs never rebuilds
        // a page and refreshes reach all of them.
        mVp.setOffscreenPageLimit(3);

        // 菜单
        tvBarItem[0] = this.findViewById(R.id.rbTab1);
        tvBarItem[1] = this.findViewById(R.id.rbTab2);
        tvBarItem[2] = this.findViewById(R.id.rbTab3);
        // Tab 0 starts highlighted to match the pager's initial page.
        tvBarItem[0].setTextColor(this.getResources().getColor(R.color.text_blue));
        ivBarItem[0] = this.findViewById(R.id.ivTab1);
        ivBarItem[1] = this.findViewById(R.id.ivTab2);
        ivBarItem[2] = this.findViewById(R.id.ivTab3);
        ivBarItem[0].setSelected(true);
        radioGroup = this.findViewById(R.id.rgBottomTab1);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            // The child's index becomes its tag, which the click listener reads back as the page
            // number, e.g. tapping the second child calls setPage(1).
            radioGroup.getChildAt(i).setTag(i);
            radioGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPage((Integer) v.getTag());
                }
            });
        }
    }

    /**
     * Highlights the chosen tab in blue with its icon selected, grays every other tab, then jumps
     * the pager there without a swipe animation.
     */
    private void setPage(int page) {
        for (int i = 0; i < tvBarItem.length; i++) {
            if (page == i) {
                tvBarItem[i].setTextColor(this.getResources().getColor(R.color.text_blue));
                ivBarItem[i].setSelected(true);
            } else {
                tvBarItem[i].setTextColor(this.getResources().getColor(R.color.text_gray));
                ivBarItem[i].setSelected(false);
            }
        }
        mVp.setCurrentItem(page, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onBackPressed() {
        // The first press only warns and arms a two-second window; the timer's single finish after
        // 2000 ms disarms it.
        if (!isFinish) {
            isFinish = true;
            ToastUtil.show("再次点击退出程序");
            new CountDownTimer(2000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    isFinish = false;
                }
            }.start();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Positions map directly onto mFragments, so the count changes only when that list changes.
     * After a recreation the pager reuses the restored fragments, which then take their place in
     * mFragments.
     */
    public class ContentPageAdapter extends FragmentPagerAdapter {
        public ContentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The cast holds because every page placed in mFragments is a BaseFragment subclass.
            mFragments.set(position, (BaseFragment) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Styles the agreement name as a link in the given color with no underline; a tap opens the
     * privacy page in WebViewActivity.
     */
    private class NoLineClickSpan extends ClickableSpan {
        int color;

        public NoLineClickSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // color holds a resource id, which is resolved to an actual color each time the span
            // is drawn.
            ds.setColor(MainActivity.this.getResources().getColor(color));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            WebViewActivity.invoke(MainActivity.this, "用户协议及隐私声明", URL.HOME_URL + "/static/privacy.jsp");
        }
    }
}
