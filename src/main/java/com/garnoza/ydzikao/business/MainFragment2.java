/*
 * Second tab: hosts a single news page in R.id.fragment, created when the view is built, and
 * passes on to that page the activity results that MainActivity forwards.
 */
package com.garnoza.ydzikao.business;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.business.news.NewsFragment;

public class MainFragment2 extends BaseFragment implements BaseFragment.OnPage {
    NewsFragment newsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_fragment2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newsFragment = new NewsFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.fragment, newsFragment).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive before the view exists, while newsFragment is still null; they are
        // dropped then.
        if (newsFragment != null) {
            newsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void refreshPage() {

    }
}
