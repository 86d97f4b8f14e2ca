/*
 * Shows a teacher's home screen: a header with the teacher's name, nickname and review status
 * above a pull-to-refresh list of course videos. onViewCreated wires the list, adds the header and
 * adapter, then asks the server for the teacher's profile. That response stores teacherId, which
 * every later video request sends, so a video list fetched before it arrives carries the default
 * id 0. onRefresh and onLoadMore both go through requestVideoInfoList, which fills the shared list
 * field that MyAdapter reads and records the last page loaded in pageNum.
 */
package com.garnoza.ydzikao.business.teacher;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.business.news.NewsFragment;
import com.garnoza.ydzikao.model.teacher.CourseVideoInfo;
import com.garnoza.ydzikao.model.teacher.Teacher;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.widget.WebViewActivity;
import com.garnoza.ydzikao.widget.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeTeacherFragment extends BaseFragment implements XListView.XListViewListener {

    XListView lv;

    private TextView tvName;
    private ImageView ivHead;
    private TextView tvNickName;
    private TextView tvStatus;
    private int teacherId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_teacher, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv = view.findViewById(R.id.xListView);
        // The fragment itself receives the list's refresh and load-more callbacks, which both
        // route to requestVideoInfoList.
        lv.setXListViewListener(this);
        init();
        // The header is added before setAdapter below, and it caches the header views that
        // requestTeacherInfo later writes the teacher's details into.
        addHeaderView();
        lv.setAdapter(adapter);
        requestTeacherInfo();
    }

    /**
     * Uses getView(), so it must run once the root view exists, as it does when called from
     * onViewCreated. Both the home icon and the select label open the video course editor with the
     * same argument 0.
     */
    public void init() {
        getView().findViewById(R.id.ivHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCourseEditActivity.invoke(getBaseActivity(), 0);
            }
        });

        getView().findViewById(R.id.tvSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoCourseEditActivity.invoke(getBaseActivity(), 0);
            }
        });
    }

    public void addHeaderView() {
        // Inflated with no parent and handed to the list as a header; its four child views are
        // kept in fields for requestTeacherInfo to fill.
        View header = View.inflate(getActivity(), R.layout.item_home_teacher_header, null);
        lv.addHeaderView(header);
        ivHead = header.findViewById(R.id.ivHead);
        tvName = header.findViewById(R.id.tvName);
        tvNickName = header.findViewById(R.id.tvNickName);
        tvStatus = header.findViewById(R.id.tvStatus);
    }

    //listview
    int pageNum = 0; // 数据请求页数
    /**
     * Rows backing MyAdapter: requestVideoInfoList replaces them on page 0 and appends on later
     * pages, while pageNum above holds the last page that loaded successfully.
     */
    List<CourseVideoInfo> list = new ArrayList<>();
    MyAdapter adapter = new MyAdapter();

    @Override
    public void onRefresh(XListView listView) {
        requestVideoInfoList(0);
    }

    @Override
    public void onLoadMore(XListView listView) {
        // Asks for the page after the last successful one. pageNum only moves on success, so with
        // pageNum 2 a load-more asks for 3, and if that fails the next load-more asks for 3 again.
        requestVideoInfoList(pageNum + 1);
    }

    private void requestVideoInfoList(final int page) {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public void onPostExecute(Serializable result, String tag) {
                CourseVideoInfo.CourseVideoInfoResult json = (CourseVideoInfo.CourseVideoInfoResult) result;
                // A code of 0 with null data changes nothing, leaving rows and pageNum as they
                // were; any other code shows the server's message instead.
                if (json.getCode() == 0) {
                    if (json.getData() != null) {
                        // Page 0 (a refresh) replaces the rows; any other page appends to them.
                        if (page == 0) {
                            list.clear();
                        }
                        list.addAll(json.getData());
                        pageNum = page;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.show(json.getMsg());
                }
                // Both indicators are stopped for success and error codes alike, so the list does
                // not stay in a loading state after a response.
                lv.stopLoading();
                lv.stopLoadMore();
            }

            @Override
            public Serializable doInBackground(String tag) {
                // Sends teacherId as it stands when the request runs; it is 0 until
                // requestTeacherInfo has stored the real id.
                return HttpReq.getIncetence().requestObjectData(
                        URL.HOME_URL + "/teacher/getCoureseVideoInfo", 0, CourseVideoInfo.CourseVideoInfoResult.class, "teacherId", teacherId + "");
            }
        });
    }

    private void requestTeacherInfo() {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public void onPostExecute(Serializable result, String tag) {
                Teacher.TeacherResult json = (Teacher.TeacherResult) result;
                if (json.getCode() == 0) {
                    // Stored for requestVideoInfoList, which reads it for every video request.
                    teacherId = json.getData().getId();
                    tvName.setText(json.getData().getName());
                    tvNickName.setText(json.getData().getNickName());
                    // Statuses 0 and 1 set a status label and start list loading; status 2 only
                    // turns off pull-to-refresh and leaves the label untouched; any other value
                    // changes neither.
                    switch (json.getData().getAuditStatus()) {
                        case 0:
                            tvStatus.setText("审核中");
                            lv.startLoading();
                            break;
                        case 1:
                            tvStatus.setText("通过");
                            lv.startLoading();
                            break;
                        case 2:
                            lv.setEnablePullRefresh(false);
                            break;
                    }
                } else {
                    ToastUtil.show(json.getMsg());
                }
                lv.stopLoading();
                lv.stopLoadMore();
            }

            @Override
            public Serializable doInBackground(String tag) {
                return HttpReq.getIncetence().requestObjectData(
                        URL.HOME_URL + "/teacher/getTeacherInfo", 0, Teacher.TeacherResult.class);
            }
        });
    }

    //listview

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only the video rows; the header view is not part of this adapter.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final CourseVideoInfo news = list.get(position);
            NewsFragment.Holder h = null;
            // A recycled row already carries its holder in its tag, so only new rows are inflated
            // and looked up.
            if (v == null) {
                v = View.inflate(getContext(), R.layout.item_news, null);
                h = new NewsFragment.Holder(v);
                v.setTag(h);
            } else {
                h = (NewsFragment.Holder) v.getTag();
            }

            // Set on every bind, replacing the listener from the row's previous item, so a tap
            // opens the web page built from the id of the item shown now.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.invoke(getActivity(), "新闻资讯", URL.HOME_URL + "/app/newsContentWeb/" + news.getId());
                }
            });
            return v;
        }
    }

    public static class Holder {
        public Holder(View v) {
            iv = v.findViewById(R.id.ivIcon);
            tvTitle = v.findViewById(R.id.tvTitle);
        }

        TextView tvTitle;
        ImageView iv;
        TextView tvCourseName;
    }

}
