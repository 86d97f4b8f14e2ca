/*
 * Lets the user pick the courses they follow for a given code. getData fetches the list, and
 * sortCourse gives each course a section key: the uppercase first pinyin letter of its name, "#"
 * for other characters, or "☆" for courses the user already follows, which also start checked. The
 * courses are then sorted and the first of each section is flagged as a header. alAll keeps every
 * course, and al is the filtered subset the adapter shows; search text rebuilds al, and the side
 * bar scrolls to a section header. Saving sends the checked course numbers, stores them on the
 * current user and opens the main screen.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.login.LoginActivity;
import com.garnoza.ydzikao.business.teacher.TeacherRegisterActivity;
import com.garnoza.ydzikao.business.teacher.VideoCourseEditActivity;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.model.me.CourseResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.ClearEditText;
import com.garnoza.ydzikao.widget.LoadingDialog;
import com.garnoza.ydzikao.widget.SideBar;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class CourseActivity extends BaseActivity
{
    ListView reView = null;
    /**
     * al holds the rows currently shown and alAll holds every loaded course. Both lists refer to
     * the same Course objects, so a check toggled in a filtered view is still set when saveCourse
     * scans alAll.
     */
    ArrayList<Course> al = new ArrayList<>();
    ArrayList<Course> alAll = new ArrayList<>();
    InnerAdapter iAdapter = null;

    private SideBar sideBar = null;//字母区
    private TextView overlay;//字母弹框
    private ClearEditText clearEditText;//搜索框
    /**
     * Falls back to "-1" when the extra is missing or empty, and is passed to getCourse.
     */
    String mCode = "-1";
    /**
     * Holds the pending one-second timer that hides the overlay, so a later touch-up can cancel
     * it.
     */
    ArrayList<CountDownTimer> arrC = new ArrayList<>();


    public static void invoke(Activity activity, String mCode)
    {
        if (LoginBegin.isLoginDialog(activity))
        {
            Intent it = new Intent(activity, CourseActivity.class);
            it.putExtra("mCode", mCode);
            activity.startActivity(it);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);
        setTitle("选择课程");
        initView();
        // mCode must be set before getData runs, because the background request reads it.
        mCode = getIntent().getStringExtra("mCode");
        if (TextUtils.isEmpty(mCode))
            mCode = "-1";
        getData();
        setTitleRightBtn("保存", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveCourse();
            }
        });
    }

    private void initView()
    {
        reView = findViewById(R.id.reView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        iAdapter = new InnerAdapter();
        reView.setAdapter(iAdapter);

        sideBar = findViewById(R.id.sideBar);
        overlay = findViewById(R.id.overlay);
        clearEditText = findViewById(R.id.clearEditText);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
        {
            @Override
            public void onTouchingLetterChanged(String s)
            {
                //该字母首次出现的位置
                int position = getPositionForSection(s);
                // -1 means no header row in al carries that key. The list then stays where it is,
                // but the overlay still shows the letter.
                if (position >= 0)
                {
                    reView.setSelection(position);
                }
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTouchUP()
            {
                CountDownTimer t = new CountDownTimer(1 * 1000, 1 * 1000)
                {
                    @Override
                    public void onFinish()
                    {
                        overlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                    }
                };
                // Earlier timers are cancelled, so the overlay hides one second after the last
                // lift. For example, with two lifts 0.5 s apart, the first timer is cancelled and
                // the overlay disappears 1 s after the second.
                for (CountDownTimer c : arrC)
                {
                    if (c != null)
                    {
                        c.cancel();
                    }
                }
                arrC.clear();
                t.start();
                arrC.add(t);
            }
        });

        //根据输入框输入值的改变来过滤搜索
        clearEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //这里来实现搜索
                al.clear();
                // Empty text restores every course. Otherwise a course stays if its name or number
                // contains the text, with case-sensitive matching. Rows keep the header flags set
                // on the full sorted list.
                if (TextUtils.isEmpty(s))
                {
                    al.addAll(alAll);
                } else
                {
                    for (Course kemu : alAll)
                    {
                        if (kemu.getName().contains(s) || kemu.getNo().contains(s))
                            al.add(kemu);
                    }
                }
                iAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        //点击软键盘搜索
        clearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returning true consumes the keyboard search action, because filtering already
                // happens on each text change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    return true;
                }

                return false;
            }
        });
        findViewById(R.id.tvIMTeacher).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A logged-in teacher goes to the course editor with 0, a logged-in non-teacher to
                // teacher registration, and anyone else to login. In each case this screen then
                // finishes.
                if (BaseApplication.isLogin())
                {
                    if (BaseApplication.getCurrentUser().isTeacher())
                    {
                        VideoCourseEditActivity.invoke(CourseActivity.this, 0);
                    } else
                    {
                        TeacherRegisterActivity.invoke(CourseActivity.this);
                    }
                } else
                {
                    //登录页面
                    LoginActivity.invokeFromTeacher(CourseActivity.this);
                }
                finish();
            }
        });
    }

    /**
     * 保存
     */
    private void saveCourse()
    {
        LoadingDialog.getInstance().show(getSupportFragmentManager(), "保存中...");
        putAsyncTask(new BaseAsyncTask.Listenner()
        {
            // Filled with the checked courses in doInBackground and read in onPostExecute, so the
            // user's saved list matches exactly what was sent.
            ArrayList<Course> courses = new ArrayList<>();

            @Override
            public void onPostExecute(Serializable result, String mark)
            {
                LoadingDialog.getInstance().dismissAllowingStateLoss();
                CourseResult cr = (CourseResult) result;
                // On code 0 the checked courses replace the user's followed list, the user is
                // persisted and the main screen opens. The message toast shows in either case.
                if (cr.getCode() == 0)
                {
                    BaseApplication.getCurrentUser().setArrFocusCourse(courses);
                    SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
                    toActivity(MainActivity.class);
                }
                ToastUtil.show(cr.getMsg());
            }

            @Override
            public Serializable doInBackground(String mark)
            {
                // Builds a JSON array of checked course numbers. For example, checked courses
                // "101" and "205" give ["101","205"].
                JSONArray arr = new JSONArray();
                for (Course k : alAll)
                {
                    if (k.isChecked())
                    {
                        arr.put(k.getNo());
                        courses.add(k);
                    }
                }
                // A logged-in user's selection goes to updateCourse. Otherwise it goes to
                // updateTmpCourse along with the current user's name, turned into a string.
                if(BaseApplication.isLogin())
                    return RequestAction.getInstance().updateCourse(arr.toString());
                else
                    return RequestAction.getInstance().updateTmpCourse(BaseApplication.getCurrentUser().getName()+"",arr.toString());
            }
        });
    }

    private void getData()
    {
        showLoading("加载中。。。");
        putAsyncTask(new BaseAsyncTask.Listenner()
        {
            @Override
            public void onPostExecute(Serializable result, String mark)
            {
                CourseResult cr = (CourseResult) result;
                if (cr.getCode() == 0)
                {
                    // Sorting and header flags are set before copying, so al and alAll share the
                    // same order and flags.
                    sortCourse(cr.getList());
                    al.addAll(cr.getList());
                    alAll.addAll(al);
                    iAdapter.notifyDataSetChanged();
                }
                dismissLoading();
            }

            @Override
            public Serializable doInBackground(String mark)
            {
                return RequestAction.getInstance().getCourse(mCode);
            }
        });
    }

    /**
     * 课程排序与查找标记
     */
    private void sortCourse(ArrayList<Course> courses)
    {
        if (courses != null)
        {
            for (Course kemu : courses)
            {
                String pinyin;
                try
                {
                    // Takes the first letter of the pinyin for the name's first character. For
                    // example, a name starting with "m" gives "M", while one starting with "3"
                    // gives "3", which fails the letter test and becomes "#".
                    pinyin = Pinyin.toPinyin(kemu.getName().charAt(0)).substring(0, 1).toUpperCase();
                    if (pinyin.matches("[a-zA-Z]"))
                    {
                        kemu.setFirstPinyin(pinyin);
                    } else
                    {
                        kemu.setFirstPinyin("#");
                    }
                    // Matching by course number marks a course the user already follows with "☆"
                    // and checks it, overriding its letter key.
                    for (Course r : BaseApplication.getCurrentUser().getArrFocusCourse())
                    {
                        if (TextUtils.equals(r.getNo(), kemu.getNo()))
                        {
                            kemu.setFirstPinyin("☆");
                            kemu.setChecked(true);
                        }
                    }

                } catch (Exception e)
                {
                    Logger.e(this, "转拼音错误:" + e.toString());
                    kemu.setFirstPinyin("#");
                }
            }
            Collections.sort(courses, new PinyinComparator());
            Course fkemu = null;
            // Flags the first course of each run of equal keys after sorting. For example, sorted
            // keys ☆,☆,A,B,B flag the 1st, 3rd and 4th rows.
            for (Course kemu : courses)
            {
                if (fkemu == null || !fkemu.getFirstPinyin().equals(kemu.getFirstPinyin()))
                {
                    kemu.setShowTitle(true);
                }
                fkemu = kemu;
            }
        }
    }

    /**
     * Walks al, counting positions, and returns the index of the first header row whose key equals
     * section. It returns -1 if none is found, including when filtering has removed that section's
     * header row.
     */
    public int getPositionForSection(String section)
    {
        int position = 0;
        for (Course kemu : al)
        {
            if (kemu.isShowTitle())
            {
                if (TextUtils.equals(section, kemu.getFirstPinyin()))
                {
                    return position;
                }
            }
            position++;
        }
        return -1;
    }

    public class InnerAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return al.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row layout is inflated only when no recycled view is supplied, and the
            // ViewHolder stored as its tag avoids repeated findViewById calls.
            final Course kemu = al.get(position);
            ViewHolder raVh = null;
            if (convertView == null)
            {
                convertView = View.inflate(CourseActivity.this, R.layout.item_course, null);
                raVh = new ViewHolder(convertView);
                convertView.setTag(raVh);
            } else
            {
                raVh = (ViewHolder) convertView.getTag();
            }
            raVh.tvContent.setText(kemu.getName());
            // The listener is rebound on every call so a recycled row toggles the course it
            // currently shows. Redrawing then updates the selected state.
            raVh.view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    kemu.setChecked(!kemu.isChecked());
                    notifyDataSetChanged();
                }
            });
            raVh.tvContent.setSelected(kemu.isChecked());
            // Recycled rows may still show an earlier header, so the title must be hidden
            // explicitly when this row isn't one.
            if (kemu.isShowTitle())
            {
                raVh.tvTitle.setText(kemu.getFirstPinyin());
                raVh.tvTitle.setVisibility(View.VISIBLE);
            } else
            {
                raVh.tvTitle.setVisibility(View.GONE);
            }
            raVh.tvCode.setText(kemu.getNo());
            return convertView;
        }
    }

    /**
     * Orders section keys with "☆" first, then letters alphabetically, then "#" last. For example,
     * keys #, B, ☆, A sort to ☆, A, B, #. Courses with equal keys compare as 0.
     */
    public static class PinyinComparator implements Comparator<Course>
    {

        int c = -1;

        @Override
        public int compare(Course o1, Course o2)
        {
            if (o1 == null || o2 == null)
                return 0;
            String pinyin1 = o1.getFirstPinyin();
            String pinyin2 = o2.getFirstPinyin();
            c++;
            if (TextUtils.equals(pinyin1, pinyin2))
            {
                return 0;
            }
            if (pinyin1.equals("☆"))
            {
                return -1;
            }
            if (pinyin2.equals("☆"))
            {
                return 1;
            }
            if (pinyin1.equals("#"))
            {
                return 1;
            } else if (pinyin2.equals("#"))
            {
                return -1;
            }
            return pinyin1.compareTo(pinyin2);
        }
    }

    /**
     * Caches one row's container view and its three text views so getView can rebind them without
     * another lookup.
     */
    public static class ViewHolder
    {
        public View view;
        public TextView tvContent;
        public TextView tvTitle;
        public TextView tvCode;

        public ViewHolder(View view)
        {
            this.view = view;
            tvContent = view.findViewById(R.id.tvContent);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvCode = view.findViewById(R.id.tvCode);
        }
    }
}
