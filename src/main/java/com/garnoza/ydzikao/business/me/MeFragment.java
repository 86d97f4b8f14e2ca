/*
 * Shows the "me" tab: the user's name, avatar, major and followed courses, plus rows that open the
 * related screens. onStart refreshes the texts from BaseApplication's current user each time the
 * fragment starts, so a major or course list saved on another screen appears on return. When no
 * user is logged in, the texts are cleared and the name line shows a login prompt. initEvent
 * attaches a click listener to each row once the view exists.
 */
package com.garnoza.ydzikao.business.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.teacher.TeacherRegisterActivity;
import com.garnoza.ydzikao.model.me.Course;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.widget.WebViewActivity;

public class MeFragment extends BaseFragment {
    TextView tvSpecialty;
    ImageView ivHead;
    TextView tvCourseSelect;
    TextView tvLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivHead = view.findViewById(R.id.ivHead);
        tvLogin = view.findViewById(R.id.tvLogin);
        tvSpecialty = view.findViewById(R.id.tvSpecialty);
        tvCourseSelect = view.findViewById(R.id.tvCourseSelect);
        // initEvent finds rows through getView(), so it has to run after onCreateView has returned
        // the layout, which is the case in onViewCreated.
        initEvent();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (BaseApplication.isLogin()) {
            // Followed course names are joined with commas and no spaces, for example
            // "Math,English". An empty or null list leaves the text empty.
            String sCourse = "";
            if (BaseApplication.getCurrentUser().getArrFocusCourse() != null)
                for (Course m : BaseApplication.getCurrentUser().getArrFocusCourse()) {
                    if (TextUtils.isEmpty(sCourse))
                        sCourse = m.getName();
                    else
                        sCourse = TextUtils.concat(sCourse, ",", m.getName()).toString();
                }
            tvCourseSelect.setText(sCourse);
            tvSpecialty.setText(BaseApplication.getCurrentUser().getMajorName());
            tvLogin.setText(BaseApplication.getCurrentUser().getNickName());
            if (!TextUtils.isEmpty(BaseApplication.getCurrentUser().getHead())) {
                // The avatar is loaded only when the user has a head path, built by URL.getUrl
                // into the user folder; otherwise the previous image stays.
                ImageLoader.getInstance().displayImage(URL.getUrl(BaseApplication.getCurrentUser().getHead(), URL.FOLDER_USER), ivHead, getBaseActivity().displayImageHead);
            }
        } else {
            tvCourseSelect.setText("");
            tvSpecialty.setText("");
            tvLogin.setText("点击登录");
            // Logged out, the avatar is reset by passing the literal string "null" with the same
            // display options used for real avatars.
            ImageLoader.getInstance().displayImage("null", ivHead, getBaseActivity().displayImageHead);
        }
    }

    private void initEvent() {
        getView().findViewById(R.id.rlSpecialty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MajorActivity.invoke itself checks LoginBegin before opening anything.
                MajorActivity.invoke(getActivity());
                //我的专业
            }
        });
//        注册专注课程容器点击事件
        getView().findViewById(R.id.rlCourse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //我的课程
                CourseActivity.invoke(getActivity(), BaseApplication.getCurrentUser().getMajorCode());
            }
        });
//        注册教师入驻容器点击事件
        getView().findViewById(R.id.rlTeacher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //教师入驻
                TeacherRegisterActivity.invoke(getActivity());
            }
        });
//        注册收藏课程容器点击事件
        getView().findViewById(R.id.rlCollection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //我的收藏
                CollectActivity.invoke(getActivity());
            }
        });
//      设置容器点击事件
        getView().findViewById(R.id.rlSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置
                SettingActivity.invoke(getActivity());
            }
        });
//        注册意见反馈容器点击事件
        getView().findViewById(R.id.rlOpinion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                意见反馈
                AdviseActivity.invoke(getActivity());
            }
        });
//        注册用户信息布局点击事件
        getView().findViewById(R.id.llLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用户信息
                PersonInfoActivity.invoke(getActivity());
            }
        });

        getView().findViewById(R.id.tvShoppingCar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //购物车
                ShoppingCarActivity.invoke(getActivity());
            }
        });
        getView().findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用户协议及隐私声明
                WebViewActivity.invoke(getActivity(), "用户协议及隐私声明", URL.HOME_URL + "/static/privacy.jsp");
            }
        });
    }
}
