/*
 * Third tab, built like the first. refreshPage puts either the teacher's personal page or the
 * regular one into R.id.fragment, depending on whether the current user is a teacher. It runs on
 * view creation and on every refresh from MainActivity.
 */
package com.garnoza.ydzikao.business;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.me.MeFragment;
import com.garnoza.ydzikao.business.teacher.TeacherMeFragment;

public class MainFragment3 extends BaseFragment implements BaseFragment.OnPage {
    TeacherMeFragment teacherMeFragment;
    MeFragment meFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_fragment3, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshPage();
    }

    @Override
    public void refreshPage() {
        // Both pages are rebuilt on each refresh, so the chosen one starts from scratch;
        // commitAllowingStateLoss lets the swap happen even after state has been saved.
        meFragment = new MeFragment();
        teacherMeFragment = new TeacherMeFragment();
        if (BaseApplication.getCurrentUser().isTeacher()) {
            getChildFragmentManager().beginTransaction().replace(R.id.fragment, teacherMeFragment).commitAllowingStateLoss();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.fragment, meFragment).commitAllowingStateLoss();
        }

    }
}
