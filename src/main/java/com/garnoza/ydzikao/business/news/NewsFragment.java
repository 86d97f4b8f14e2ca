/*
 * Lists news for one province in a paged pull-to-refresh list. The province comes from shared
 * preferences. If none is saved, a single location fix supplies it, with a fallback value when the
 * fix yields nothing. Choosing a province from the province list replaces it and saves it.
 * Refreshing requests page 0 and replaces the rows. Loading more requests the page after the last
 * page that returned rows and appends them. Tapping a row opens that article as a web page.
 */
package com.garnoza.ydzikao.business.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.business.me.ProvinceListActivity;
import com.garnoza.ydzikao.model.home.NewsBlock;
import com.garnoza.ydzikao.model.home.NewsResult;
import com.garnoza.ydzikao.model.me.Province;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.widget.WebViewActivity;
import com.garnoza.ydzikao.widget.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsFragment extends BaseFragment implements XListView.XListViewListener {

    TextView tvRigth;
    XListView lv;
    /**
     * Shared by the request task, the location callback and the province-list result, and sent as
     * the query key to getNews.
     */
    private String province;

    /**
     * Holds the last page that returned rows. It only advances inside requestData, so an empty
     * load-more asks for the same next page again.
     */
    int page;

    ArrayList<NewsBlock> listNews = new ArrayList<NewsBlock>();
    MyAdapter eaAdapter = new MyAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvRigth = view.findViewById(R.id.tvRigth);
        lv = view.findViewById(R.id.lv);

        lv.setXListViewListener(this);
        lv.setAdapter(eaAdapter);
        lv.setEnableLoadMore(true);

        province = SharedPreferenceManager.getString("provinceName");

        // With no saved province, list loading is deferred to the location callback, which calls
        // startLoading itself.
        if (TextUtils.isEmpty(province)) {
            initLocationOption();
        } else {
            tvRigth.setText(province);
            lv.startLoading();
        }

        initClick();
    }

    public void initClick() {

        tvRigth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen province comes back through onActivityResult below.
                getBaseActivity().toActivityForResult(ProvinceListActivity.class);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && data != null) {
            Province.Item item = (Province.Item) data.getSerializableExtra("p");
            if (item != null) {
                // Shortens the name to three characters for these two regions and to two
                // characters for all others, e.g. "广东省" becomes "广东". The location listener
                // applies the same rule.
                if (item.getName().contains("内蒙古") || item.getName().contains("黑龙江")) {
                    province = item.getName().substring(0, 3);
                } else {
                    province = item.getName().substring(0, 2);
                }

                tvRigth.setText(province);
                // Saving it means later views skip location lookup and load this province
                // directly.
                SharedPreferenceManager.putString("provinceName", province);
                lv.startLoading();
            }
        }

    }


    /**
     * The page number is captured when the request starts. Both loading indicators are stopped
     * whatever the outcome.
     */
    private void requestData(final int page) {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String tag) {
                return RequestAction.getInstance().getNews(province, page);
            }

            @Override
            public void onPostExecute(Serializable param, String tag) {
                NewsResult result = (NewsResult) param;
                if (result.getCode() == 0) {
                    // Only the requested page 0 (a refresh) replaces the old rows, even with none;
                    // later pages are appended.
                    if (page == 0) {
                        listNews.clear();
                    }
                    if (result.getData() != null && result.getData().size() > 0) {
                        listNews.addAll(result.getData());
                        // For example, if page 2 is loaded and a load-more returns nothing, page
                        // stays 2 and the next load-more asks for 3 again.
                        NewsFragment.this.page = page;
                    }
                    eaAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(result.getMsg());
                }
                lv.stopLoading();
                lv.stopLoadMore();
            }
        });
    }

    @Override
    public void onRefresh(XListView v) {
        // Resetting before the request means an empty refresh still leaves page at 0.
        page = 0;
        requestData(page);
    }

    @Override
    public void onLoadMore(XListView v) {
        requestData(page + 1);
    }

    /*
     * item的控件Holder
     */
    public static class Holder {
        /**
         * Caches the row's views so they are looked up only when a row view is first inflated.
         */
        ImageView iv;
        TextView tvCourseName, tvTitle;

        public Holder(View view) {
            iv = view.findViewById(R.id.ivIcon);
            tvTitle = view.findViewById(R.id.tvTitle);
        }
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listNews.size();
        }

        @Override
        public Object getItem(int position) {
            return listNews.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final NewsBlock news = listNews.get(position);

            NewsFragment.Holder holder;
            // Recycled row views reuse the Holder stored in their tag instead of being inflated
            // again.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_news, null);
                holder = new NewsFragment.Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NewsFragment.Holder) convertView.getTag();
            }

            // Types other than 0 and 1 show no icon.
            if (news.getType() == 0) {
                holder.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_news, null));

            } else if (news.getType() == 1) {
                holder.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_b_news, null));
            } else {
                // Clearing is needed because a recycled row may still show the previous row's
                // icon.
                holder.iv.setImageBitmap(null);
            }

            holder.tvTitle.setText(news.getTitle());

            // Set again on every bind so a recycled row opens its current article, not the one it
            // showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The article URL is HOME_URL plus a fixed path and the news id.
                    WebViewActivity.invoke(getActivity(), "新闻资讯", URL.HOME_URL + "/app/newsContentWeb/" + news.getId());
                }

            });

            return convertView;
        }
    }


    /**
     * Only created when no province was saved, so it can be null when the view is destroyed.
     */
    LocationClient locationClient;

    @Override
    public void onDestroyView() {
        // Locating starts again from onViewCreated when the view comes back.
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroyView();
    }

    /**
     * The listener is registered before start so the single fix requested by a zero scan span
     * reaches MyLocationListener.
     */
    private void initLocationOption() {

        locationClient = new LocationClient(getActivity());
        LocationClientOption option = new LocationClientOption();
        locationClient.registerLocationListener(new MyLocationListener());

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度

        option.setCoorType("gcj02");
//设置返回经纬度坐标类型：gcj02 国测局坐标

        option.setScanSpan(0);
//设置为0代表单次定位

        option.setIsNeedAddress(true);
//需要地址信息

        option.setIsNeedLocationDescribe(true);
//设置需要地址描述

        option.setNeedDeviceDirect(false);
//不需要设备方向结果

        option.setIgnoreKillProcess(true);
//stop时不杀死定位进程

        option.setIsNeedLocationDescribe(false);
//不需要位置语义化结果

        option.setIsNeedLocationPoiList(false);
//不需要POI结果

        option.SetIgnoreCacheException(false);

        option.setIsNeedAltitude(false);
//不需要海拔信息

        option.setOpenAutoNotifyMode();
//开启自动通知模式

        locationClient.setLocOption(option);

//通过LocationClientOption设置LocationClient相关参数
        locationClient.start();
    }

    /**
     * 定位回调监听
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //获取纬度信息
            double latitude = location.getLatitude();
            //获取经度信息
            double longitude = location.getLongitude();
            //获取定位精度
            float radius = location.getRadius();
            //获取坐标类型
            String coorType = location.getCoorType();

            Logger.e(this, "location errorCode = " + location.getLocType());
            // Only a reported province name of at least two characters replaces the current value.
            if (location != null && location.getProvince() != null && location.getProvince().length() >= 2) {

                if (location.getProvince().contains("内蒙古") || location.getProvince().contains("黑龙江")) {
                    province = location.getProvince().substring(0, 3);
                } else {
                    province = location.getProvince().substring(0, 2);
                }

            }

            // When the fix gave nothing and no province was set before, the list loads for "北京".
            if (TextUtils.isEmpty(province)) {
                province = "北京";
            }

            Logger.e(this, "location province = " + province);
            // Updates the label and starts loading directly from the callback, just as a saved
            // province does in onViewCreated.
            tvRigth.setText(province);
            lv.startLoading();
        }
    }

}
