/*
 * Displays the video course detail layout and nothing else; it holds no state or logic.
 */
package com.garnoza.ydzikao.business.teacher;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garnoza.ydzikao.R;

public class VideoCourseDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_course_detail);
    }
}
