/*
 * Shows one exam question as two swipeable pages: the answer content at index 0 and its comment
 * list at index 1. Both pages are built from the course number, question id and type extras that
 * invoke passes. The adapter records each page in fragments, and onActivityResult and
 * requestAnswerToCommentPage use that map to reach the pages. The screen orientation is stored in
 * a shared preference: portrait uses a title-bar button to switch, landscape uses an in-layout top
 * bar, and onConfigurationChanged swaps between them. finish is overridden to step back from the
 * comment page and to count exits in a preference that, at one value, asks a logged-in user to
 * leave a store review.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.utils.AppUtilCommon;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.ToastUtil;

/**
 * 描述：考题内容
 */
public class QuestionPaperConActivity extends BaseActivity {

    /**
     * Extras are read back by these exact keys in onCreate; type picks the answer fragment in
     * MAdapter.getItem (0 and 3 text, 1 JSON, 2 video).
     */
    public static void invoke(Activity context, String courseNo, int type, String tId, String title) {
        Intent intent = new Intent();
        intent.setClass(context, QuestionPaperConActivity.class);
        intent.putExtra("courseNo", courseNo);
        // Without a type extra, onCreate falls back to -1, which getItem treats as a bad format
        // and answers with an empty page.
        intent.putExtra("type", type);
        intent.putExtra("tId", tId);
        intent.putExtra("title", title);
        context.startActivity(intent);

    }

    ViewPager viewPager;
    String tId;
    String title;
    String courseNo;

    private RelativeLayout rlTopBar;
    private ImageView ivBack;
    private TextView tvOrienT;

    int type;

    /**
     * Page fragments keyed by pager index, 0 for the answer and 1 for comments; an index is absent
     * until the adapter has created or restored that page.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    /**
     * 考题内容的收费类型
     */
    public int answerType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_paper_con);
        viewPager = findViewById(R.id.viewPager);
        // getItem reads tId, courseNo and type, so these fields must be filled before the pager
        // builds its pages.
        viewPager.setAdapter(new MAdapter(getSupportFragmentManager()));

        rlTopBar = findViewById(R.id.rlTopBar);
        ivBack = findViewById(R.id.ivBack);
        tvOrienT = findViewById(R.id.tvOrienT);

        tId = getIntent().getStringExtra("tId");
        title = getIntent().getStringExtra("title");
        courseNo = getIntent().getStringExtra("courseNo");
        type = getIntent().getIntExtra("type", -1);
        setTitle(title);

        // The stored orientation decides the starting state: landscape shows the in-layout top
        // bar, while portrait hides it and offers a title-bar button instead.
        if ("横屏".equals(SharedPreferenceManager.getString("orientation"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            rlTopBar.setVisibility(View.VISIBLE);
        } else {
            rlTopBar.setVisibility(View.GONE);
            // These listeners only request a rotation and save the choice; swapping the bars and
            // the title happens in onConfigurationChanged once the rotation arrives.
            setTitleRightBtn("横屏", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    SharedPreferenceManager.putString("orientation", "横屏");
                }
            });
        }
        // The top bar's button requests portrait and stores that choice, so later openings start
        // in portrait.
        tvOrienT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                SharedPreferenceManager.putString("orientation", "竖屏");
            }
        });
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionPaperConActivity.this.finish();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Kept so finish can tell whether the comment page is showing.
                QuestionPaperConActivity.this.position = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Mirrors the start state from onCreate: portrait restores the title and the landscape
        // button and hides the top bar, while landscape shows the top bar and clears the title.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setTitle(title);
            setTitleRightBtn("横屏", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    SharedPreferenceManager.putString("orientation", "横屏");
                }
            });
            rlTopBar.setVisibility(View.GONE);
        } else {
            rlTopBar.setVisibility(View.VISIBLE);
            setTitle(null);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to each page that exists; the JSON answer page retries its paid
        // content on RESULT_OK.
        if (fragments.get(0) != null)
            fragments.get(0).onActivityResult(requestCode, resultCode, data);
        if (fragments.get(1) != null)
            fragments.get(1).onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 从答案页面发送到评论页面
     */
    public void requestAnswerToCommentPage() {
        // Does nothing if the comment page has not been created yet; the cast relies on getItem
        // always putting a comment list fragment at index 1.
        if (fragments.get(1) != null) {
             ((QuestionPaperCommentListFragment) fragments.get(1)).showAnswer();
        }

    }

    /**
     * @param index 0:答案:1:评论
     */
    public void setPage(int index) {
        // Changing the item fires onPageSelected, which keeps position in step.
        viewPager.setCurrentItem(index);
    }


    /**
     * Each created page, or the page the pager restored after a recreation, is kept in fragments
     * by index so the activity can reach it later.
     */
    public class MAdapter extends FragmentStatePagerAdapter {

        public MAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Both pages get the question id and course number; page 0's class depends on type,
            // and page 1 is always the comment list.
            Bundle b = new Bundle();
            b.putString("id", tId);
            b.putString("courseNo", courseNo);
            Fragment f = null;
            if (index == 0) {
                switch (type) {
                    case 0:
                        f = new QuestionPaperConFragment_Text();
                        f.setArguments(b);
                        break;
                    case 1:
                        f = new QuestionPaperConFragment_Json();
                        f.setArguments(b);
                        break;
                    case 2:
                        f = new QuestionPaperVideoConFragment();
                        f.setArguments(b);
                        break;
                    case 3:
                        f = new QuestionPaperConFragment_Text();
                        f.setArguments(b);
                        break;
                    default:
                        ToastUtil.show("考题格式错误");
                        // An empty page, so the pager and the comment page still work.
                        f = new Fragment();
                        break;
                }
            } else if (index == 1) {
                f = new QuestionPaperCommentListFragment();
                f.setArguments(b);
            }
            fragments.append(index, f);
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.append(position, f);
            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


    /**
     * Index of the selected page, 0 until the pager reports a change.
     */
    int position;

    @Override
    public void finish() {
        // Pressing back on the comment page returns to the answer page instead of closing.
        if (position == 1) {
            viewPager.setCurrentItem(0);
        } else {
            if (BaseApplication.isLogin()) {
                // A one-element array, so the dialog listener can change the count after this
                // method has returned.
                final int[] indexs = new int[]{SharedPreferenceManager.getInt("marketIndex")};
                // The exit that reads 2 shows the review dialog, and every other logged-in exit
                // adds one. For example, a stored 0 becomes 1, then 2, and the exit after that
                // shows the dialog.
                if (indexs[0] == 2) {
                    DialogUtil.instance().showDialogConfirm(this, "去评论", "我觉得还可以？去留个评论吧!", "不了", "马上去", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtil.instance().cancel();
                            // Accepting opens the store listing, leaves the activity open and
                            // stores 3, which the increments here never bring back to 2. Declining
                            // closes the activity and stores -5, so seven more exits climb back to
                            // 2 and the eighth shows the dialog again.
                            if ("马上去".equals(v.getTag())) {
                                AppUtilCommon.launchAppDetail(QuestionPaperConActivity.this, getPackageName());
                                indexs[0]++;
                            } else {
                                // Calls the superclass finish so this override and its dialog are
                                // skipped.
                                QuestionPaperConActivity.super.finish();
                                indexs[0] = -5;
                            }
                            SharedPreferenceManager.putInt("marketIndex", indexs[0]);
                        }
                    });
                    // Returning here keeps the activity open until a dialog button is picked.
                    return;
                } else {
                    indexs[0]++;
                    SharedPreferenceManager.putInt("marketIndex", indexs[0]);
                }
            }
            super.finish();
        }
    }
}
