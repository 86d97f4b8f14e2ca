/*
 * Shows the list of majors from the server, grouped under pinyin initials, and saves the one the
 * user taps as their major. getData loads and sorts the list once. It fills both alAll, the full
 * list, and al, the list on screen. The search box rebuilds al from alAll. The side bar scrolls al
 * to a letter's header. InnerAdapter draws al and records a tap in selectPosition. saveMajor sends
 * the chosen major's code, stores it on the current user, then opens CourseActivity and closes
 * this screen.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.model.me.Major;
import com.garnoza.ydzikao.model.me.MajorResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.ClearEditText;
import com.garnoza.ydzikao.widget.SideBar;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Other screens start this one through invoke rather than building an Intent themselves.
 */
public class MajorActivity extends BaseActivity {

    RecyclerView reView = null;
    /**
     * The rows on screen, either all majors or the ones matching the search text; adapter
     * positions and selectPosition index into this list.
     */
    ArrayList<Major> al = new ArrayList<>();
    /**
     * The full sorted list, filled once in getData and used only as the source for filtering.
     */
    ArrayList<Major> alAll = new ArrayList<>();
    InnerAdapter iAdapter = null;
    /**
     * An index into al, not alAll, with -1 meaning nothing chosen. A filter change rebuilds al,
     * so it clears the choice.
     */
    int selectPosition = -1;
    private SideBar sideBar = null;
    ClearEditText clearEditText;
    private TextView overlay;

    public static void invoke(Activity c) {
        // The activity starts only when LoginBegin.isLoginDialog returns true for the caller.
        if (LoginBegin.isLoginDialog(c))
            c.startActivity(new Intent(c, MajorActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_major);
        setTitle("我的专业");
        initView();
        // getData runs asynchronously, so the list is empty and iAdapter is null until its result
        // arrives.
        getData();

        setTitleRightBtn("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMajor();
            }
        });
    }

    private void saveMajor() {
        // Save does nothing until a row has been tapped.
        if (selectPosition < 0)
            return;
        // The major is read here on the UI thread and captured, so the background request and the
        // result handler both use the same entry even if al changes meanwhile.
        final Major major = al.get(selectPosition);
        showLoadingInCon();
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String params) {
                return RequestAction.getInstance().updateMajor(major.getCode());
            }

            @Override
            public void onPostExecute(Serializable result, String params) {
                MajorResult mr = (MajorResult) result;
                hideLoadingInCon();
                // Code 0 means success. The user's major code and name are then updated in memory
                // and persisted, CourseActivity opens for the new code, and this screen finishes;
                // any other code shows the server's message.
                if (mr.getCode() == 0) {
                    BaseApplication.getCurrentUser().setMajorCode(major.getCode());
                    BaseApplication.getCurrentUser().setMajorName(major.getName());
                    SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());

                    CourseActivity.invoke(MajorActivity.this, major.getCode());
                    finish();
                } else {
                    ToastUtil.show("" + mr.getMsg());
                }
            }
        });
    }

    private void initView() {
        reView = findViewById(R.id.reView);
        clearEditText = findViewById(R.id.clearEditText);
        sideBar = findViewById(R.id.sideBar);
        overlay = findViewById(R.id.overlay);
        findViewById(R.id.tvN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row skips choosing a major and passes the literal "-1" as the major code.
                CourseActivity.invoke(MajorActivity.this, "-1");
            }
        });
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                selectPosition = -1;
                al.clear();
                if (TextUtils.isEmpty(charSequence)) {
                    al.addAll(alAll);
                } else {
                    for (Major m : alAll) {
                        // Matching is a plain substring test on the name, so typing part of a name
                        // keeps every major containing it.
                        if (m.getName().contains(charSequence))
                            al.add(m);
                    }
                }
                // iAdapter stays null until the major list has loaded.
                if (iAdapter != null)
                    iAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                int position = getPositionForSection(s);
                reView.scrollToPosition(position);
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTouchUP() {
                // The count interval equals the total length, so onTick does nothing useful and
                // only onFinish matters.
                CountDownTimer cdt = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        overlay.setVisibility(View.GONE);
                    }
                };
                // Cancelling every earlier timer means the overlay hides one second after the last
                // lift of the finger, not after the first.
                for (CountDownTimer c : arrC) {
                    if (c != null)
                        c.cancel();
                }
                arrC.clear();
                cdt.start();
                arrC.add(cdt);
            }
        });
    }

    ArrayList<CountDownTimer> arrC = new ArrayList<>();

    private void getData() {
        showLoadingInCon();
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String params) {
                return RequestAction.getInstance().getMajors();
            }

            @Override
            public void onPostExecute(Serializable result, String params) {
                MajorResult mr = (MajorResult) result;
                // The adapter and layout manager are set up only on success. On failure the list
                // stays empty, but the loading view is still hidden.
                if (mr.getCode() == 0) {
                    sortMajor(mr.getData());
                    al.addAll(mr.getData());
                    // alAll is copied from al after sorting, so both start in the same order with
                    // the same header flags.
                    alAll.addAll(al);
                    LinearLayoutManager llm = new LinearLayoutManager(MajorActivity.this);
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    iAdapter = new InnerAdapter();
                    reView.setLayoutManager(llm);
                    reView.setAdapter(iAdapter);
                }
                hideLoadingInCon();
            }
        });
    }

    /**
     * Sorting takes two passes over the list, which is changed in place. The first pass gives each
     * major the uppercased first letter of the pinyin of its name's first character. A character
     * romanizing to "zhong" gets "Z". Anything that is not a letter, or any conversion failure,
     * gets "#". The list is then sorted by that letter. The second pass sets showTitle on the
     * first major of each letter group. A null list is left alone.
     */
    private void sortMajor(ArrayList<Major> list) {
        if (list != null) {
            for (Major major : list) {
                try {
                    String py = Pinyin.toPinyin(major.getName().charAt(0)).substring(0, 1).toUpperCase();
                    if (py.matches("[a-zA-Z]")) {
                        major.setFirstPinyin(py);
                    } else {
                        major.setFirstPinyin("#");
                    }
                } catch (Exception e) {
                    Logger.e(this, "转拼音错误:" + e.toString());
                    major.setFirstPinyin("#");
                }
            }
            // Letters are compared with String.compareTo, so "#" (0x23) sorts before "A" (0x41)
            // and the "#" group comes first.
            Collections.sort(list, new PinyinComprator());
            Major lastMajor = null;
            for (Major major : list) {
                if (lastMajor == null) {
                    major.setShowTitle(true);
                } else {
                    if (!lastMajor.getFirstPinyin().equals(major.getFirstPinyin())) {
                        major.setShowTitle(true);
                    }
                }
                lastMajor = major;
            }
        }
    }


    /**
     * Returns the index in al of the header row for the given letter, for example 2 for "B" when
     * al is [A header, A, B header]. If al has no such header, it returns 0 and the list scrolls
     * to the top.
     */
    public int getPositionForSection(String section) {
        int position = 0;
        for (Major major : al) {
            if (major.isShowTitle() && TextUtils.equals(section, major.getFirstPinyin())) {
                return position;
            }
            position++;
        }
        return 0;
    }

    public class InnerAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return al.size();
        }

        @Override
        public void onBindViewHolder(MajorActivity.ViewHolder holder, final int position) {
            Major data = al.get(position);
            holder.tv.setText(data.getName());
            // The highlight uses the view's selected state, so the item layout's selectors decide
            // how a chosen row looks.
            if (selectPosition == position) {
                holder.tv.setSelected(true);
            } else {
                holder.tv.setSelected(false);
            }
            if (data.isShowTitle()) {
                holder.tvTitle.setText(data.getFirstPinyin());
                holder.tvTitle.setVisibility(View.VISIBLE);
            } else {
                holder.tvTitle.setVisibility(View.GONE);
            }
            holder.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinding every row clears the highlight on the previously chosen row as
                    // well.
                    selectPosition = position;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public MajorActivity.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(MajorActivity.this, R.layout.item_major, null);
            return new MajorActivity.ViewHolder(view);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;
        /**
         * Shows the letter header above the first major of each group and is hidden on the other
         * rows.
         */
        public TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }

    public static class PinyinComprator implements Comparator<Major> {
        int i = -1;

        public int compare(Major o1, Major o2) {
            String pinyinInit1 = o1.getFirstPinyin();
            String pinyinInit2 = o2.getFirstPinyin();
            i++;
            if (pinyinInit1 != null && pinyinInit2 != null) {
                return pinyinInit1.compareTo(pinyinInit2);
            } else {
                return -1;
            }
        }
    }
}
