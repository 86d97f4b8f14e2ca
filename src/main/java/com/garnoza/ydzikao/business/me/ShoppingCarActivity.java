/*
 * Shows the signed-in user's purchased courses in a vertical list. invoke sends users without a
 * session to LoginActivity instead. onCreate attaches InnerAdapter to a RecyclerView and then
 * calls requestData, which fetches the list in the background and appends it to listQuestionPaper,
 * the list the adapter reads from. Each row shows course number, title, purchase and end dates and
 * trade number, marks the course as expired once its end date has passed, and opens
 * CourseEmphasisActivity for that course when tapped.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.me.login.LoginActivity;
import com.garnoza.ydzikao.business.questionpaper.emphasis.CourseEmphasisActivity;
import com.garnoza.ydzikao.model.me.ShoppingCarItem;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ShoppingCarActivity extends BaseActivity {
    /**
     * Backing list shared with InnerAdapter; in the shown code it is filled only by requestData's
     * onPostExecute and read during binding.
     */
    ArrayList<ShoppingCarItem> listQuestionPaper = new ArrayList<>();
    InnerAdapter iAdapter;
    RecyclerView reView;

    public static void invoke(Activity activity) {
        // A missing user or an empty session id counts as logged out: LoginActivity is then
        // started for a result from the caller, and this screen is not opened.
        if (BaseApplication.getCurrentUser() == null || TextUtils.isEmpty(BaseApplication.getCurrentUser().getSessionId())) {
            LoginActivity.invoke(activity);
        } else {
            Intent it = new Intent(activity, ShoppingCarActivity.class);
            activity.startActivity(it);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_car);
        setTitle("已购课程");
        reView = findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        iAdapter = new InnerAdapter();
        reView.setLayoutManager(manager);
        reView.setAdapter(iAdapter);
        reView.requestLayout();
        // Runs after the adapter is attached, so the notifyDataSetChanged in the callback reaches
        // a list that is already on screen.
        requestData();
    }

    private void requestData() {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public void onPostExecute(Serializable result, String error) {
                ShoppingCarItem.ShoppingCarResult shoppingCarResult = (ShoppingCarItem.ShoppingCarResult) result;
                // Only code 0 is success, and a success with null data leaves the list as it is;
                // any other code shows the server's message. Rows are appended, not replaced, so a
                // second call would show them twice.
                if (shoppingCarResult.getCode() == 0) {
                    if (shoppingCarResult.getData() != null) {
                        listQuestionPaper.addAll(shoppingCarResult.getData());
                        iAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.show(shoppingCarResult.getMsg());
                }
            }

            @Override
            public Serializable doInBackground(String error) {
                // Runs off the main thread; the value it returns is what onPostExecute receives as
                // result.
                return RequestAction.getInstance().getQuestionPaper();
            }
        });

    }

    public class InnerAdapter extends RecyclerView.Adapter<ViewHolder> {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public int getItemCount() {
            return listQuestionPaper.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Declared final so that the click listener below captures the item for this row.
            final ShoppingCarItem scii = listQuestionPaper.get(position);
            holder.tvCode.setText(scii.getCourseNo());
            holder.tvContent.setText(scii.getTitle());
            String startTime = scii.getBuyTime();
            String endTime = scii.getEndTime();
            // Buy and end times are cut at the first space to keep only the date, so a value in
            // yyyy-MM-dd HH:mm:ss form becomes yyyy-MM-dd. If a value is null, the split throws
            // and the catch keeps the values that were not yet split.
            try {
                startTime = startTime.split(" ")[0];
                endTime = endTime.split(" ")[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.tvStartTime.setText(startTime);
            holder.tvEndTime.setText(endTime);
            holder.tvTradeNo.setText(scii.getTradeNo());
            Calendar calendar = Calendar.getInstance();
            //得到当前时间
            Date nowDate = calendar.getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // The end date parses to midnight at the start of that day in the device time zone.
            // The expired icon therefore appears from the start of the end day itself: at 09:00 on
            // that day, now is nine hours past end, so now > end and ivDue is shown.
            try {
                Date endDate = format.parse(endTime);
                long now = nowDate.getTime();
                long end = endDate.getTime();
                if (now > end) {
                    //过期了
                    holder.ivDue.setVisibility(View.VISIBLE);
                } else {
                    holder.ivDue.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The listener is set again on every bind, so a recycled row always opens the course
            // it currently shows.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CourseEmphasisActivity.invoke(ShoppingCarActivity.this, scii.getCourseNo(), scii.getTitle());
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(ShoppingCarActivity.this, R.layout.item_shopping_car, null);
            return new ViewHolder(view);
        }
    }

    /**
     * Looks up a row's views once per inflated row so that binding can reuse them; view is the
     * whole row and is the view that gets the click listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvCode, tvContent, tvStartTime, tvEndTime, tvTradeNo;
        public View view;
        public ImageView ivDue;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            tvContent = itemView.findViewById(R.id.tvContent);
            tvCode = itemView.findViewById(R.id.tvCode);
            tvStartTime = (TextView) itemView.findViewById(R.id.tvStartTime);
            tvEndTime = (TextView) itemView.findViewById(R.id.tvEndTime);
            tvTradeNo = itemView.findViewById(R.id.tvTradeNo);
            ivDue = (ImageView) itemView.findViewById(R.id.ivDue);
        }
    }
}
