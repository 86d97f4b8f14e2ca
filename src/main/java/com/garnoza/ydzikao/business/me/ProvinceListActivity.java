/*
 * Loads the province list from the server, sorts it by the first pinyin letter of each name and
 * shows it in a ListView. The first row of each letter group gets a header, and a SideBar jumps
 * between groups. getProvince fetches in the background, and sortProvince gives each item a group
 * key and marks where groups start before the items are added to al, which InnerAdapter and
 * getPositionForSection both read. Tapping a name returns the chosen Province.Item as the "p"
 * extra with RESULT_OK and closes the screen.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.model.me.Province;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.widget.SideBar;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProvinceListActivity extends BaseActivity {
    ListView  reView           =  null;
    /**
     * Backing list shared by the adapter and the SideBar lookup; getProvince fills it once,
     * already sorted.
     */
    ArrayList<Province.Item> al = new ArrayList<>();
    InnerAdapter      iAdapter = null;
    int selectPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_province_list);
        setTitle("选择省份");
        initView();
        getProvince();

    }

    private TextView              overlay;
    private SideBar               sideBar       = null;
    /**
     * Timers started by onTouchUP; each new touch-up cancels and clears the earlier ones, so the
     * overlay hides one second after the last touch-up rather than after the first.
     */
    ArrayList<CountDownTimer> arrC          = new ArrayList<>();

    /**
     * 初始化view
     */
    private void initView() {
        reView = findViewById(R.id.reView);
        sideBar = findViewById(R.id.sideBar);
        overlay = findViewById(R.id.overlay);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        iAdapter = new InnerAdapter();
        reView.setAdapter(iAdapter);
        //设置右侧SideBar触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = getPositionForSection(s);
                // -1 means no group uses that letter, so the list position and the overlay stay as
                // they are.
                if (position >= 0) {
                    reView.setSelection(position);
                    overlay.setText(s);
                    overlay.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTouchUP() {
                // One-second timer whose only work is in onFinish, so the overlay letter stays
                // visible for about a second after the finger lifts.
                CountDownTimer cd = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        overlay.setVisibility(View.GONE);

                    }
                };
                for (CountDownTimer item : arrC) {
                    if (item != null) {
                        item.cancel();
                    }
                }
                arrC.clear();
                cd.start();
                arrC.add(cd);
            }
        });
    }

    /**
     * 根据输入栏字母调整列表显示
     *
     * @param s 输入栏字母
     * @return int
     */
    public int getPositionForSection(String s) {
        // Returns the index of the first row of the group for that letter, or -1 when no group
        // uses it. Matching only rows with isShowTitle set means the lookup relies on
        // sortProvince having run.
        int    pos = 0;
        for (Province.Item item : al) {
            if (item.isShowTitle() && TextUtils.equals(s, item.getFirstPinyin())) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * 获取城市列表
     */
    private void getProvince() {
        showLoadingInCon();
        putAsyncTask(new BaseAsyncTask.Listenner() {

            @Override
            public Serializable doInBackground(String token) {
                return HttpReq.getIncetence().requestObjectData(URL.HOME_URL + "/app/getProvince", 0, Province.class);
            }

            @Override
            public void onPostExecute(Serializable object, String token) {
                Province mData = (Province) object;
                hideLoadingInCon();
                // Sorting must run before addAll, because the adapter and getPositionForSection
                // rely both on the order and on the isShowTitle flags that sortProvince sets.
                if (mData.getCode() == 0) {
                    sortProvince(mData.getData());
                    al.addAll(mData.getData());
                    iAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show("" + mData.getMsg());
                }
            }
        });
    }

    /**
     * 转拼音排序 部分字母特殊处理
     */
    private void sortProvince(List<Province.Item> list) {
        if (list != null) {
            for (Province.Item item : list) {
                try {
                    // The first character of the name is converted to pinyin, and the first letter
                    // of that is upper-cased to become the group key.
                    String pinyin = Pinyin.toPinyin(item.getName().charAt(0)).substring(0, 1).toUpperCase();
                    // Items with an id below 5 get the ☆ key whatever their pinyin; apart from its
                    // 北京 rule, the comparator sorts ☆ before every letter key.
                    if (item.getId() < 5) {
                        item.setFirstPinyin("☆");
                        continue;
                    }
                    // The pattern matches one ASCII letter. After upper-casing, anything else
                    // falls into "#".
                    if (pinyin.matches("[a-zA-Z]")) {
                        item.setFirstPinyin(pinyin);
                    } else {
                        item.setFirstPinyin("#");
                    }
                } catch (Exception e) {
                    Logger.e(this, "转拼音错误:" + e.toString());
                    item.setFirstPinyin("#");
                }
            }
            // 对item集合按照拼音顺序进行排序
            Collections.sort(list, new PinyinComprator());
            // After sorting, the first item of each run with the same key gets isShowTitle; e.g.
            // keys ☆,☆,A,A,B flag the 1st, 3rd and 5th rows.
            Province.Item lastItem = null;
            for (Province.Item item : list) {
                if (null != lastItem && lastItem.getFirstPinyin().equals(item.getFirstPinyin())) {
                } else {
                    item.setShowTitle(true);
                }
                lastItem = item;
            }
        }

    }


    /**
     * Rows are built from al by position, and views are reused through the ViewHolder stored in
     * each view's tag.
     */
    public class InnerAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return al.size();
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
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder vh = null;
            if (v == null) {
                v = View.inflate(ProvinceListActivity.this, R.layout.item_major, null);
                vh = new ViewHolder(v);
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }
            final Province.Item item = al.get(position);

            vh.tv.setText(item.getName());
            // Clears any compound drawable from the shared item_major layout, so province rows
            // show text only.
            vh.tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            // The header is hidden explicitly in the other branch, because a recycled row may have
            // shown one for a different position.
            if (item.isShowTitle()) {
                vh.tvTitle.setText(item.getFirstPinyin());
                vh.tvTitle.setVisibility(View.VISIBLE);
            } else {
                vh.tvTitle.setVisibility(View.GONE);
            }
            vh.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The whole Province.Item goes back as the "p" extra, so it must stay
                    // Serializable or Parcelable for putExtra to accept it.
                    intent.putExtra("p", item);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
            return v;
        }


    }

    public static class ViewHolder {
        public TextView tv;
        public TextView tvTitle;
        public View     view;

        public ViewHolder(View view) {
            this.view = view;
            tv = view.findViewById(R.id.tv);
            tvTitle = view.findViewById(R.id.tvTitle);
        }

    }

    /**
     * Orders items by group key. A null key on either side returns -1. A name containing 北京 sorts
     * first when on the left and after when on the right. ☆ keys come before all others, and the
     * remaining keys compare as strings, so # sorts before A–Z.
     */
    public static class PinyinComprator implements Comparator<Province.Item> {
        int i = -1;

        @Override
        public int compare(Province.Item o1, Province.Item o2) {
            String p1 = o1.getFirstPinyin();
            String p2 = o2.getFirstPinyin();
            i++;
            if (p1 == null || p2 == null) {
                return -1;
            }
            if (o1.getName().contains("北京")) {
                return -1;
            }
            if (o2.getName().contains("北京")) {
                return 1;
            }
            if (p1.equals("☆")) {
                return p2.equals("☆") ? 0 : -1;
            }
            if (p2.equals("☆")) {
                return 1;
            }
            return p1.compareTo(p2);
        }
    }
}
