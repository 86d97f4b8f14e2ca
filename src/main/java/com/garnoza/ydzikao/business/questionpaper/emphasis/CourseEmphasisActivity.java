/*
 * Lists the key-point entries of one course, given by number and name through invoke, and opens an
 * entry or a purchase dialog. Loading runs through XListView: onRefresh calls requestData, which
 * fetches the list, replaces list and redraws. Tapping a row calls coureseEmphasisContent, whose
 * result code decides between a login prompt, the buy dialog, or CourseEmphasisDetailActivity. The
 * buy button is hidden when the course is among the user's bought course numbers. showBuyDialog
 * hands the chosen option to PreBuyActivity, and onActivityResult hides the button and records the
 * purchase when the result carries "buy" true.
 */
package com.garnoza.ydzikao.business.questionpaper.emphasis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.PreBuyActivity;
import com.garnoza.ydzikao.model.emphasis.CourseEmphasis;
import com.garnoza.ydzikao.model.emphasis.CourseEmphasisList;
import com.garnoza.ydzikao.model.emphasis.CourseEmphasisResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.JsonParser;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.widget.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;

public class CourseEmphasisActivity extends BaseActivity implements XListView.XListViewListener {
    String courseNo;
    String courseName;
    XListView listView;
    TextView tvBuy;
    ArrayList<CourseEmphasis> list = new ArrayList<>();
    MAdapter mAdapter = null;

    public static void invoke(Activity from, String courseNo, String courseName) {
        Intent intent = new Intent(from, CourseEmphasisActivity.class);
        intent.putExtra("courseNo", courseNo);
        intent.putExtra("courseName", courseName);
        from.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_emphasis);
        courseNo = getIntent().getStringExtra("courseNo");
        courseName = getIntent().getStringExtra("courseName");
        setTitle(courseName);
        mAdapter = new MAdapter();
        tvBuy = findViewById(R.id.tvBuy);
        listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setXListViewListener(this);
        listView.startLoading();
        initClick();
    }

    private void initClick() {
        // Reads getCurrentUser() without a null check. The button is hidden for courses already bought,
        // but its listener is attached in either case.
        if(BaseApplication.getCurrentUser().getBuyCourseNos().contains(courseNo)){
            tvBuy.setVisibility(View.GONE);
        }
        tvBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks login first so the buy dialog is offered only to a logged-in user.
                if (!BaseApplication.isLogin()) {
                    LoginBegin.showLoginAlert(CourseEmphasisActivity.this);
                } else {
                    showBuyDialog();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any RESULT_OK return closes the dialog. Only a "buy"
        // extra that is true marks the course as bought.
        if (resultCode == RESULT_OK) {
            DialogUtil.instance().cancel();
            if (data != null && data.getBooleanExtra("buy", false)) {
                tvBuy.setVisibility(View.GONE);
                BaseApplication.getCurrentUser().addBuyCourseNos(courseNo);
                SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
            }
        }
    }

    @Override
    public void onRefresh(XListView view) {
        requestData();
    }

    @Override
    public void onLoadMore(XListView view) {

    }

    /**
     * Fetches every entry in one request, sending courseNo as the only parameter, and JsonParser
     * maps the reply to CourseEmphasisList.
     */
    private void requestData() {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String where) {
                String stringResult = HttpReq.getIncetence().requesStringData(URL.HOME_URL + "/app/courseEmphasisList", HttpReq.getIncetence().getParams("courseNo", courseNo), 0);
                return JsonParser.parse(stringResult, CourseEmphasisList.class);
            }

            @Override
            public void onPostExecute(Serializable o, String where) {
                CourseEmphasisList result = (CourseEmphasisList) o;
                // list is cleared before the null check, so a failed request (null result) shows
                // an empty list rather than old rows.
                list.clear();
                if (result != null) {
                    list.addAll(result.getData());
                }
                mAdapter.notifyDataSetChanged();
                // Both indicators are stopped, so whichever gesture started the load ends its
                // spinner.
                listView.stopLoading();
                listView.stopLoadMore();
            }
        });
    }

    public void coureseEmphasisContent(final String id, final String title) {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String where) {
                return RequestAction.getInstance().coureseEmphasisContent(id);
            }

            @Override
            public void onPostExecute(Serializable o, String where) {
                CourseEmphasisResult result = (CourseEmphasisResult) o;
                // Code 1000 prompts login, 1004 offers the purchase, and 0 with data opens the
                // detail. If the data names a course number, that course is first added to the
                // user's bought courses. Any other case shows the server's message.
                if (result.getCode() == 1000) {
                    LoginBegin.showLoginAlert(CourseEmphasisActivity.this);
                } else if (result.getCode() == 1004) {
                    showBuyDialog();
                } else if (result.getCode() == 0 && result.getData() != null) {
                    if(result.getData().getCourseNo() != null){
                        BaseApplication.getCurrentUser().addBuyCourseNos(result.getData().getCourseNo());
                        SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
                    }
                    CourseEmphasisDetailActivity.invoke(CourseEmphasisActivity.this, result.getData());
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(result.getMsg());
                }
            }
        });
    }

    public class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads rows straight from list by position, so getItem and getItemId are not
            // used by this adapter's own code.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row is inflated only when none is recycled, and its Holder is stored as the
            // tag so later binds skip the findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(CourseEmphasisActivity.this, R.layout.item_course_emphasis, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final CourseEmphasis ce = list.get(position);
            // chargeType 0 hides the VIP mark; any other value shows it. The listen icon shows
            // only when listenName is non-empty.
            if (ce.getChargeType() == 0) {
                holder.isVip.setVisibility(View.GONE);
            } else {
                holder.isVip.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(ce.getListenName())) {
                holder.ivListen.setVisibility(View.GONE);
            } else {
                holder.ivListen.setVisibility(View.VISIBLE);
            }
            holder.tvTitle.setText(ce.getTitle());
            // The listener is replaced on every bind, so a recycled row opens its current entry.
            // The numeric id is turned into a String by concatenation.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coureseEmphasisContent(ce.getId() + "", ce.getTitle());
                }
            });
            return convertView;
        }
    }

    public static class Holder {
        public LinearLayout llItem;
        public ImageView isVip;
        public ImageView ivListen;
        public TextView tvTitle;

        public Holder(View convertView) {
            llItem = convertView.findViewById(R.id.llItem);
            isVip = convertView.findViewById(R.id.isVip);
            ivListen = convertView.findViewById(R.id.ivListen);
            tvTitle = convertView.findViewById(R.id.tvTitle);
        }
    }

    public void showBuyDialog() {
        View root = View.inflate(this, R.layout.dialog_buy, null);
        DialogUtil.instance().showDialog(this, root);
        final RadioButton tvC1 = root.findViewById(R.id.tvC1);
        final RadioButton tvC2 = root.findViewById(R.id.tvC2);
        final RadioButton tvC3 = root.findViewById(R.id.tvC3);
        TextView tvTitle = root.findViewById(R.id.tvTitle);
        // Both the title and the description are formatted with courseNo.
        tvTitle.setText(String.format(getString(R.string.vip_dialog1), courseNo));
        TextView tvDes = root.findViewById(R.id.tvDes);
        tvDes.setText(String.format(getString(R.string.vip_dialog2), courseNo));
        RadioGroup group = root.findViewById(R.id.rg);
        final TextView tvConfirm = root.findViewById(R.id.tvConfirm);
        // The first option is checked before the group listener exists, so its tag is set by hand
        // here. The tag defaults to 500 to match that option.
        tvC1.setChecked(true);
        tvConfirm.setTag(500);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == tvC1.getId()) {
                    // Each option stores its own value in the confirm button's tag, and that tag
                    // is read on confirm.
                    tvConfirm.setTag(500);
                } else if (checkedId == tvC2.getId()) {
                    tvConfirm.setTag(1000);
                } else if (checkedId == tvC3.getId()) {
                    tvConfirm.setTag(2000);
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.instance().cancel();
                // The dialog is closed before PreBuyActivity starts with courseNo and the selected
                // tag value. Its result comes back through onActivityResult.
                PreBuyActivity.invoke(CourseEmphasisActivity.this, courseNo, (Integer) tvConfirm.getTag());
            }
        });
    }
}
