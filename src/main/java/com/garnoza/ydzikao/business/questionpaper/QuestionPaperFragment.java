/*
 * Builds one tab per course the user follows, each page an ItemPageCourseFragment made from the
 * course's number and name. init copies the followed courses from BaseApplication.getCurrentUser() into
 * courses, and the adapter reads that list for count, pages and titles, so the list must be filled
 * before the adapter is set. With no courses, a hint that opens CourseActivity is shown instead.
 * init is public, so it can be called again to rebuild the tabs after the followed courses change.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.me.CourseActivity;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.widget.indicator.MTabLayout;

import java.util.ArrayList;
import java.util.List;

public class QuestionPaperFragment extends BaseFragment implements View.OnClickListener{
    MTabLayout tbLayout;
    ViewPager vpBotton;
    LinearLayout llHint;
    ArrayList<Course> courses = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vpBotton = view.findViewById(R.id.vpCon);
        tbLayout = view.findViewById(R.id.tbLayout);
        llHint = view.findViewById(R.id.llHint);
        init();
    }

    public void init() {
        // Clearing first keeps a repeated init from adding the same courses twice.
        courses.clear();
        if(BaseApplication.getCurrentUser() != null){
            courses.addAll(BaseApplication.getCurrentUser().getArrFocusCourse());
        }
        if(courses.isEmpty()){
            llHint.setVisibility(View.VISIBLE);
            llHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getBaseActivity().toActivity(CourseActivity.class);
                }
            });
        }else{
            llHint.setVisibility(View.GONE);
        }
        /**
         * 移除旧的子fragment后重新设置适配器
         */
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // FragmentPagerAdapter reuses child fragments it finds by tag, so stale pages would
        // survive a new adapter. Each removal is committed at once so none are left for the new
        // adapter to reuse.
        for(Fragment frg : fragments){
            getChildFragmentManager().beginTransaction().remove(frg).commitNowAllowingStateLoss();
        }
        // Flushes any other pending child transactions so the new adapter sees an empty manager.
        getChildFragmentManager().executePendingTransactions();
        vpBotton.setAdapter(new PageContentAdapter(getChildFragmentManager()));
        tbLayout.setupWithViewPager(vpBotton);
        getView().findViewById(R.id.tvSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().toActivity(CourseActivity.class);
            }
        });
    }

    @Override
    public void onDestroy() {
        courses.clear();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Logger.e(this, "item position = ");
    }

    public class PageContentAdapter extends FragmentPagerAdapter {
        public PageContentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for positions that have no cached fragment, which after the removals
            // above is every position.
            return ItemPageCourseFragment.getInstance(courses.get(position).getNo(), courses.get(position).getName());
        }

        @Override
        public int getCount() {
            return courses.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Trims leading and trailing whitespace from the course name before using it as the
            // tab title.
            return courses.get(position).getName().trim();
        }
    }
}
