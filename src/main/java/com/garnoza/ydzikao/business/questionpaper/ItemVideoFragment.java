/*
 * Shows the video tab by inflating fragment_item_video; it has no arguments, data loading or
 * listeners.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;

public class ItemVideoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_video, container, false);
    }
}
