/*
 * Lists the courses the user follows, fetched from the server, and offers a button to change them.
 * Each successful load replaces the list. It also writes the list into the current user and saves
 * it, which is where MeFragment reads its course summary. The change button sends the user to pick
 * a major first when they have no major name. Otherwise it opens CourseActivity for their major
 * code.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.model.me.CourseResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

public class MyCourseActivity extends BaseActivity {

    RecyclerView lv = null;
    ArrayList<Course> al = new ArrayList<>();
    InnerAdapter iAdapter;

    public static void invoke(Activity c) {
        c.startActivity(new Intent(c, MyCourseActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_course);
        lv = findViewById(R.id.lv);
        setTitle("我的课程");
        setTitleRightBtn("修改", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty major name counts as no major, so the user picks one in MajorActivity,
                // which then opens CourseActivity itself.
                if (TextUtils.isEmpty(BaseApplication.getCurrentUser().getMajorName()))
                    MajorActivity.invoke(MyCourseActivity.this);
                else
                    CourseActivity.invoke(MyCourseActivity.this, BaseApplication.getCurrentUser().getMajorCode());
            }
        });
        getData();
    }

    private void getData() {
        showLoadingInCon();
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String params) {
                return RequestAction.getInstance().getMyCourse();
            }

            @Override
            public void onPostExecute(Serializable result, String params) {
                CourseResult cr = (CourseResult) result;
                if (cr.getCode() == 0) {
                    // Clearing first keeps a repeated load from doubling the rows.
                    al.clear();
                    al.addAll(cr.getList());
                    LinearLayoutManager llm = new LinearLayoutManager(MyCourseActivity.this);
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    iAdapter = new InnerAdapter();
                    lv.setLayoutManager(llm);
                    lv.setAdapter(iAdapter);
                    // Storing the fetched list on the user and persisting it keeps MeFragment's
                    // course text in step with the server.
                    BaseApplication.getCurrentUser().setArrFocusCourse(cr.getList());
                    SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
                }
                // The loading view is hidden on failure too; the list then stays as it was.
                hideLoadingInCon();
            }
        });
    }

    public class InnerAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return al.size();
        }

        @Override
        public void onBindViewHolder(MyCourseActivity.ViewHolder holder, final int position) {
            Course s = al.get(position);
            // Only the course name is shown, in a view named cb.
            holder.cb.setText(s.getName());
        }

        @Override
        public MyCourseActivity.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(MyCourseActivity.this, R.layout.item_my_course, null);
            return new MyCourseActivity.ViewHolder(view);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public TextView cb;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            cb = itemView.findViewById(R.id.cb);
        }
    }
}
