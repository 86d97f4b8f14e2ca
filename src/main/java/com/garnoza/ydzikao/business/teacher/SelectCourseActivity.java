/*
 * Lets the user pick one course from a server list, grouped under first-letter headers with a side
 * letter bar and a text filter, and returns it to the caller. onCreate reads an optional mCode
 * extra, then getData fetches courses for that code. sortCourse gives each course a first letter
 * and a header flag, and the results are copied into both al, the rows currently shown, and alAll,
 * the full set. Typing in the search box rebuilds al from alAll, and the side bar scrolls to the
 * first header of a letter within al. Tapping a row puts that course in the result under "item"
 * and finishes.
 */
package com.garnoza.ydzikao.business.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.business.me.CourseActivity;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.model.me.CourseResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.widget.ClearEditText;
import com.garnoza.ydzikao.widget.SideBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class SelectCourseActivity extends BaseActivity {
    RecyclerView reView = null;
    /**
     * Rows currently shown; InnerAdapter and getPositionForSection read it, and the search filter
     * rebuilds it.
     */
    ArrayList<Course> al = new ArrayList<>();
    /**
     * Full course list as loaded; the search filter starts from it on every change.
     */
    ArrayList<Course> alAll = new ArrayList<>();
    InnerAdapter iAdapter = null;
    private SideBar sideBar = null;
    private TextView overlay;
    private ClearEditText clearEditText;
    String mCode = "-1";//-1为没有
    /**
     * Holds the pending overlay-hide timer so the next touch release can cancel it.
     */
    ArrayList<CountDownTimer> arrC = new ArrayList<CountDownTimer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        setTitle("选择课程");
        initView();
        // An absent or empty extra falls back to "-1", so the course request always receives a
        // code.
        mCode = getIntent().getStringExtra("mCode");
        if (TextUtils.isEmpty(mCode)) {
            mCode = "-1";
        }
        getData();
    }

    private void getData() {
        showLoadingInCon();

        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public void onPostExecute(Serializable result, String tag) {
                CourseResult json = (CourseResult) result;

                // Only a code of 0 fills the lists; other codes leave them as they were, but the
                // loading view is hidden either way.
                if (json.getCode() == 0) {
                    sortCourse(json.getList());
                    al.addAll(json.getList());
                    // alAll is filled from al right after sorting, so both hold the same sorted
                    // courses with the same header flags.
                    alAll.addAll(al);
                    iAdapter.notifyDataSetChanged();
                }
                hideLoadingInCon();
            }

            @Override
            public Serializable doInBackground(String tag) {
                return RequestAction.getInstance().getCourse(mCode);
            }
        });
    }

    /**
     * Works in place on the response list in three passes: assign each course a first letter, sort
     * with the shared comparator, then flag section heads. Null input is left untouched.
     */
    private void sortCourse(ArrayList<Course> list) {
        if (list != null) {
            for (Course c : list) {
                try {
                    // Only the first character of the name is converted. An empty name makes
                    // charAt throw, and the catch below then files that course under #.
                    String pinyin = Pinyin.toPinyin(c.getName().charAt(0));
                    String letter = pinyin.substring(0, 1).toUpperCase();
                    // Only a single A–Z letter after upper-casing is kept; any other result
                    // becomes #.
                    if (letter.matches("[a-zA-Z]")) {
                        c.setFirstPinyin(letter);
                    } else {
                        c.setFirstPinyin("#");
                    }
                } catch (Exception e) {
                    Logger.e(SelectCourseActivity.this, "转拼音错误:" + e.toString());
                    c.setFirstPinyin("#");
                }

            }
            Collections.sort(list, new CourseActivity.PinyinComparator());

            Course previous = null;
            // Flags each course whose letter differs from the one before it, so after sorting, the
            // first course of each letter group shows the header. Example: letters A, A, B, # give
            // flags true, false, true, true. This loop only ever sets flags to true.
            for (Course c : list) {
                if (previous == null || !previous.getFirstPinyin().equals(c.getFirstPinyin())) {
                    c.setShowTitle(true);
                }
                previous = c;
            }
        }
    }

    private void initView() {
        reView = findViewById(R.id.reView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        iAdapter = new InnerAdapter();
        reView.setLayoutManager(layoutManager);
        reView.setAdapter(iAdapter);

        sideBar = findViewById(R.id.sideBar);
        overlay = findViewById(R.id.overlay);
        clearEditText = findViewById(R.id.clearEditText);


        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = getPositionForSection(s);

                // getPositionForSection returns 0 when no shown course heads that letter, so the
                // list then scrolls to the top while the overlay still shows the touched letter.
                reView.scrollToPosition(position);
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
            }


            @Override
            public void onTouchUP() {
                // A one-second timer whose tick does nothing; when it finishes it hides the letter
                // overlay.
                CountDownTimer cd = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        overlay.setVisibility(View.GONE);
                    }
                };
                // Earlier timers are cancelled before this one starts, so releases in quick
                // succession leave a single pending hide, timed from the latest release.
                for (CountDownTimer count : arrC) {
                    if (count != null) {
                        count.cancel();
                    }
                }
                arrC.clear();
                cd.start();
                arrC.add(cd);
            }
        });

        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the shown rows from alAll on every change: empty text restores all
                // courses, otherwise a course stays if its name or number contains the text.
                // Example: typing 10 keeps a course numbered 1001 and one whose name contains 10.
                al.clear();
                if (TextUtils.isEmpty(s)) {
                    al.addAll(alAll);
                } else {
                    for (Course c : alAll) {
                        if (c.getName().contains(s) || c.getNo().contains(s)) {
                            al.add(c);
                        }
                    }
                }
                iAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //searchEdit点击事件
        clearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key is consumed with no further action, since filtering already
                // happens as the text changes; other actions return false and get the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    return true;
                }
                return false;
            }
        });

    }


    /**
     * Scans the shown rows in order and returns the index of the first header course with the
     * given letter, or 0 when none matches.
     */
    public int getPositionForSection(String section) {
        int i = 0;
        for (Course course : al) {
            if (course.isShowTitle() && TextUtils.equals(section, course.getFirstPinyin())) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public class InnerAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return al.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Course course = al.get(position);
            holder.tvContent.setText(course.getName());
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    course.setChecked(!course.isChecked());
                    notifyDataSetChanged();
                }
            });
            // Compound drawables are cleared on every bind so a reused holder shows none.
            holder.tvContent.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            holder.tvContent.setCompoundDrawables(null, null, null, null);
            // Non-header courses hide the title, which matters because holders are reused between
            // positions.
            if (course.isShowTitle()) {
                holder.tvTitle.setText(course.getFirstPinyin());
                holder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                holder.tvTitle.setVisibility(View.GONE);
            }
            holder.tvCode.setText(course.getNo());
            // Returns the course at this bind's position under "item" with RESULT_OK and closes
            // the screen.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("item", al.get(position));
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent view.
            return new ViewHolder(View.inflate(SelectCourseActivity.this, R.layout.item_course, null));
        }
    }

    /**
     * Caches the row's root and its three text views so binding avoids repeated lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view = null;
        public TextView tvContent = null;
        public TextView tvTitle = null;
        public TextView tvCode = null;

        public ViewHolder(View v) {
            super(v);
            view = v;
            tvContent = v.findViewById(R.id.tvContent);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvCode = v.findViewById(R.id.tvCode);
        }
    }
}
