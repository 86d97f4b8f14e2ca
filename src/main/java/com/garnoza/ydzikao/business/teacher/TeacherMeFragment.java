/*
 * Shows the teacher's profile tab: nickname and head image at the top, with rows leading to
 * balance, settings, feedback and personal-info screens. onViewCreated looks up the views and then
 * wires the clicks in initEvent. onStart fills the nickname and head image from the current user
 * held by BaseApplication. Because this happens in onStart rather than once at creation, the
 * header is filled again each time the fragment starts, including on return from another screen.
 */
package com.garnoza.ydzikao.business.teacher;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.me.AdviseActivity;
import com.garnoza.ydzikao.business.me.PersonInfoActivity;
import com.garnoza.ydzikao.business.me.SettingActivity;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.net.URL;

public class TeacherMeFragment extends BaseFragment {
    private RelativeLayout rlTitle;
    private TextView tvTitle;
    private TextView tvRigth;
    private ImageView ivRight;
    private View viewBar;
    private LinearLayout llLogin;
    private ImageView ivHead;
    private TextView tvLogin;
    private RelativeLayout rlCourse;
    private ImageView imageView2;
    private TextView tvCourse;
    private TextView tvCourseSelect;
    private ImageView ivT;
    private RelativeLayout rlSet;
    private ImageView imageView4;
    private TextView tvSet;
    private RelativeLayout rlOpinion;
    private ImageView imageView5;
    private TextView tvOpinion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_me, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view is looked up here first; initEvent runs afterwards because it uses the cached
        // rlSet, rlOpinion and llLogin fields.
        viewBar = view.findViewById(R.id.viewBar);
        rlTitle = view.findViewById(R.id.rlTitle);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvRigth = view.findViewById(R.id.tvRigth);
        ivRight = view.findViewById(R.id.ivRight);
        llLogin = view.findViewById(R.id.llLogin);
        ivHead = view.findViewById(R.id.ivHead);
        tvLogin = view.findViewById(R.id.tvLogin);
        rlCourse = view.findViewById(R.id.rlCourse);
        imageView2 = view.findViewById(R.id.imageView2);
        tvCourse = view.findViewById(R.id.tvCourse);
        tvCourseSelect = view.findViewById(R.id.tvCourseSelect);
        ivT = view.findViewById(R.id.ivT);
        rlSet = view.findViewById(R.id.rlSet);
        imageView4 = view.findViewById(R.id.imageView4);
        tvSet = view.findViewById(R.id.tvSet);
        rlOpinion = view.findViewById(R.id.rlOpinion);
        imageView5 = view.findViewById(R.id.imageView5);
        tvOpinion = view.findViewById(R.id.tvOpinion);
        initEvent();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (BaseApplication.getCurrentUser().getArrFocusCourse() != null) {
            String focus = "";
            for (Course c : BaseApplication.getCurrentUser().getArrFocusCourse()) {
                if(TextUtils.isEmpty(focus)){
                    focus = c.getName();
                }else{
                    focus = TextUtils.concat(focus,",",c.getName()).toString();
                }

            }
        }
        // Read each time the fragment starts, so changes made to the current user while another
        // screen was open show up on return.
        tvLogin.setText(BaseApplication.getCurrentUser().getNickName());
        // An empty head path skips loading and leaves whatever ivHead already shows.
        if (!TextUtils.isEmpty(BaseApplication.getCurrentUser().getHead())) {
            // URL.getUrl combines the stored head path with the teacher folder, and the hosting
            // activity's displayImageHead supplies the image loader's display options.
            ImageLoader.getInstance().displayImage(URL.getUrl(BaseApplication.getCurrentUser().getHead(),
                    URL.FOLDER_TEACHER), ivHead, getBaseActivity().displayImageHead);
        }
    }

    private void initEvent() {
        // The balance row is looked up through getView() rather than a cached field; this works
        // because initEvent runs from onViewCreated, after the root view exists.
        getView().findViewById(R.id.rlBalance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the balance screen through the hosting base activity's helper, while the
                // other rows call each screen's own invoke method.
                getBaseActivity().toActivity(BalanceActivity.class);
            }
        });

        rlSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.invoke(getActivity());
            }
        });

        rlOpinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdviseActivity.invoke(getActivity());
            }
        });
        // Tapping the head and nickname area opens the personal-info screen.
        llLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonInfoActivity.invoke(getActivity());
            }
        });
    }
}
