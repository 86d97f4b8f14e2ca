/*
 * First tab: a container whose child page depends on the current user's role. refreshPage builds a
 * teacher home page for teachers and a question-paper page for everyone else, and swaps it into
 * R.id.fragment. It runs when the view is created and whenever MainActivity asks the pages to
 * refresh.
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
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperFragment;
import com.garnoza.ydzikao.business.teacher.HomeTeacherFragment;

public class MainFragment1 extends BaseFragment implements BaseFragment.OnPage {
    QuestionPaperFragment qpFragment;
    HomeTeacherFragment htFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_fragment1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshPage();
    }

    /**
     * Both children are created fresh on each call but only one is attached, so a role change
     * since the last call shows the other page.
     */
    @Override
    public void refreshPage() {
        qpFragment = new QuestionPaperFragment();
        htFragment = new HomeTeacherFragment();
        if (BaseApplication.getCurrentUser().isTeacher()) {
            // commitAllowingStateLoss lets the swap go through even when the refresh arrives after
            // the activity has saved its state, such as from onNewIntent.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment, htFragment).commitAllowingStateLoss();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.fragment, qpFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
