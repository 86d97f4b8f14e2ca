/*
 * Shows a static video-content layout, inflated into the container without attaching it, since the
 * fragment framework adds the view itself.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;

public class QuestionPaperVideoConFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_video_con,container,false);
    }

}
