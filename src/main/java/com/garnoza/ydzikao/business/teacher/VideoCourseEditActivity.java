/*
 * Lets a teacher enter a course title and price, pick a course and add local videos, then submits
 * the course info and starts UploadService for the videos. Each picked video becomes an UploadItem
 * in items and remembers its list position in arrIndex. MAdapter renders the rows and writes the
 * edited row titles back into the items. After the server accepts the info, auditStatus switches
 * every row to its uploading layout. Progress posted by the service arrives in onMessageReceive,
 * which replaces the row at arrIndex and refreshes the list. The EventBus registration made in
 * onCreate is removed in onDestroy.
 */
package com.garnoza.ydzikao.business.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.model.ResultData;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoCourseEditActivity extends BaseActivity {
    ListView listView;
    MAdapter adapter;
    EditText etTitle, etPrice;
    TextView tvCourse, tvAddVideo;
    /**
     * -1 while editing. It is set to 0 after a successful submit, which makes every row show its
     * uploading layout.
     */
    public int auditStatus = -1;
    /**
     * Shared by the adapter, the video picker, the submit step and the EventBus handler. Each
     * entry's position must equal its arrIndex for onMessageReceive to replace the right row.
     */
    ArrayList<UploadItem> items = new ArrayList<UploadItem>();

    /**
     * The id extra is read into the id field in onCreate, with 0 as the default.
     */
    public static void invoke(BaseActivity context, int id) {
        Intent it = new Intent(context, VideoCourseEditActivity.class);
        it.putExtra("id", id);
        context.startActivityForResult(it, 0);
    }

    int id = 0;
    /** Number of the picked course, sent with the course info; empty until one is picked. */
    String courseNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_course_edit);
        setTitle("上传我的课程");
        id = getIntent().getIntExtra("id", 0);
        if (savedInstanceState != null) {
            // A recreated screen takes back its rows, so progress posted by the service still
            // finds each one at its arrIndex.
            items = (ArrayList<UploadItem>) savedInstanceState.getSerializable("items");
            auditStatus = savedInstanceState.getInt("auditStatus");
            courseNo = savedInstanceState.getString("courseNo");
        }
        listView = findViewById(R.id.listView);
        adapter = new MAdapter();
        listView.setAdapter(adapter);

        etTitle = findViewById(R.id.etTitle);
        tvCourse = findViewById(R.id.tvCourse);
        etPrice = findViewById(R.id.etPrice);
        tvAddVideo = findViewById(R.id.tvAddVideo);
        initClick();
        // Registration happens after the adapter exists, because onMessageReceive calls
        // notifyDataSetChanged on it.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageReceive(UploadItem item) {
        // Events are delivered on the main thread, where the list and adapter can be changed.
        // arrIndex must lie within the list, and the posted item replaces whatever object was
        // stored at that index.
        items.set(item.arrIndex, item);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("items", items);
        outState.putInt("auditStatus", auditStatus);
        outState.putString("courseNo", courseNo);
    }

    /**
     * 解除注册
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initClick() {
        setTitleRightBtn("提交", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description argument is always an empty string.
                insertVideoCourseInfo(etTitle.getText().toString(), "", etPrice.getText().toString());
            }
        });

        tvCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivityForResult(SelectCourseActivity.class);
            }
        });

        tvAddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickVideo(new ResultCallback() {
                    @Override
                    public void callback(String info) {
                        // The callback text must hold at least three comma-separated parts, in the
                        // order path, thumbnail, title. For example, "v.mp4,v.jpg,v" gives path
                        // v.mp4, img v.jpg and title v.
                        String[] parts = info.split(",");
                        UploadItem item = new UploadItem();
                        item.path = parts[0];
                        item.img = parts[1];
                        item.title = parts[2];
                        // arrIndex is taken before the add, so it equals the item's position once
                        // added. An item with an empty path is dropped without using up an index.
                        item.arrIndex = items.size();
                        if (!TextUtils.isEmpty(item.path)) {
                            items.add(item);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        // Only a result that carries an "item" extra picks the course and updates the label, which
        // shows the course number, three spaces, then the course name.
        if (data.getSerializableExtra("item") == null) return;
        Course course = (Course) data.getSerializableExtra("item");
        courseNo = course.getNo();
        tvCourse.setText(course.getNo() + "   " + course.getName());
    }


    public void insertVideoCourseInfo(String title, String des, String price) {

        // The checks run in order: title, then price, then each video title. The video count is
        // 1-based, so an empty title on the second video shows "请填写内容2".
        if (TextUtils.isEmpty(title)) {
            ToastUtil.show("请填写主标题");
            return;
        }
        if (TextUtils.isEmpty(price)) {
            ToastUtil.show("请填写价格");
            return;
        }

        int i = 1;
        for (UploadItem item : items) {
            if (TextUtils.isEmpty(item.title)) {
                ToastUtil.show("请填写内容" + i);
                return;
            }
            i++;
        }

        showLoading("提交中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String info) {
                // title, des, price and the picked course are passed to getParams as alternating
                // key and value strings.
                Map<String, String> params = HttpReq.getIncetence().getParams("title", title, "des", des, "price", price, "courseNo", courseNo);
                String res = HttpReq.getIncetence().requesStringData(URL.HOME_URL + "/teacher/insertCourseVideoInfo", params, 1);
                // The TypeToken keeps the Integer type argument, so data is parsed as the id of
                // the new course info record.
                Type type = new TypeToken<ResultData<Integer>>() {
                }.getType();
                Gson gson = new Gson();
                return gson.fromJson(res, type);
            }

            @Override
            public void onPostExecute(Serializable result, String info) {
                ResultData rd = (ResultData) result;
                // The server message is shown whether the request succeeded or failed.
                ToastUtil.show("" + rd.getMsg());
                if (rd.getCode() == 0) {
                    // auditStatus is set before notifyDataSetChanged, so the redrawn rows switch
                    // to the uploading layout. The whole list goes to the service, with the
                    // returned id as infoId.
                    auditStatus = 0;
                    Intent it = new Intent(VideoCourseEditActivity.this, UploadService.class);
                    it.putExtra("items", items);
                    it.putExtra("infoId", (Serializable) rd.getData());
                    startService(it);
                    adapter.notifyDataSetChanged();
                }

                dismissLoading();

            }
        });
    }

    public void getCourseVideInfo(int id) {

    }

    public class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused. A Holder is created once per view and kept as its tag.
            if (convertView == null) {
                convertView = View.inflate(VideoCourseEditActivity.this, R.layout.item_video, null);
            }
            Holder holder = (Holder) convertView.getTag();
            if (holder == null) {
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }
            // Both layouts are hidden first and then exactly one is shown, so a reused row never
            // shows both.
            holder.llItem.setVisibility(View.GONE);
            holder.llUploading.setVisibility(View.GONE);
            if (auditStatus == 0) {
                holder.llUploading.setVisibility(View.VISIBLE);
            } else {
                holder.llItem.setVisibility(View.VISIBLE);
            }
            final UploadItem item = items.get(position);
            // a recycled row still carries the watcher bound to its previous item
            if (holder.titleWatcher != null) {
                holder.etTitle.removeTextChangedListener(holder.titleWatcher);
            }
            ImageLoader.getInstance().displayImage("file://" + item.img, holder.imageView, getOption());
            // The title is written only when it is non-null. The old watcher was removed above and
            // the new one is added below, so this setText triggers no watcher.
            if (item.title != null) {
                holder.etTitle.setText(item.title);
            }
            holder.progressBar.setProgress(item.progress);
            // Status 0 shows uploading, 1 shows done and -1 shows failed. Any other value leaves
            // the status text unchanged.
            if (item.uploadStatus == 0) {
                holder.tvStatus.setText("上传中");
            } else if (item.uploadStatus == 1) {
                holder.tvStatus.setText("完成");
            } else if (item.uploadStatus == -1) {
                holder.tvStatus.setText("失败");
            }
            // The new watcher is bound to this position's item and copies every change into
            // item.title, which insertVideoCourseInfo checks before submitting.
            holder.titleWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    item.title = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            holder.etTitle.addTextChangedListener(holder.titleWatcher);


            return convertView;
        }
    }

    /**
     * Caches a row's views. titleWatcher records the listener currently attached to etTitle so
     * getView can detach it when the row is reused.
     */
    public static class Holder {
        LinearLayout llItem;
        ImageView imageView;
        EditText etTitle;
        private LinearLayout llUploading;
        private ImageView imageViewUPloading;
        private TextView tvTitle;
        private TextView tvStatus;
        private ProgressBar progressBar;
        TextWatcher titleWatcher;

        public Holder(View convertView) {
            llItem = convertView.findViewById(R.id.llItem);
            imageView = convertView.findViewById(R.id.imageView);
            etTitle = convertView.findViewById(R.id.etTitle);
            llUploading = convertView.findViewById(R.id.llUploading);
            imageViewUPloading = convertView.findViewById(R.id.imageViewUPloading);
            tvTitle = convertView.findViewById(R.id.tvTitle);
            tvStatus = convertView.findViewById(R.id.tvStatus);
            progressBar = convertView.findViewById(R.id.progressBar);
        }
    }
}
