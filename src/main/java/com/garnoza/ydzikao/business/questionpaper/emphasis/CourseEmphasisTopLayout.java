/*
 * Header bar holding the play button, seek bar and download spinner, inflated from its own layout,
 * with public fields that the detail activity drives. It also slides itself vertically: onTouch,
 * fed with list touches, compares each move's y with the previous one and animates translationY to
 * its own height on upward drags, or back to 0 on downward drags.
 */
package com.garnoza.ydzikao.business.questionpaper.emphasis;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.garnoza.ydzikao.R;

public class CourseEmphasisTopLayout extends LinearLayout {

	public ImageView ivPlay;
	public SeekBar seekBar;
	public ProgressBar pb;
	
	public CourseEmphasisTopLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CourseEmphasisTopLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context){
		View.inflate( context , R.layout.course_emphasis_top_layout , this);
		ivPlay = findViewById(R.id.ivPlay);
		seekBar = findViewById(R.id.seekBar);
		pb = findViewById(R.id.pb);
		pb.setVisibility( GONE);
	}

	
	/**
	 * Last move's y; it starts at 0 and is never reset on touch-down, so a new gesture's first
	 * move is compared with the previous gesture's final y.
	 */
	float pY = 0;
	public void onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				/**
				 * 监听触摸事件
				 */
				if (pY < event.getY()) { // 向下滑动显示
					setVisible(true);
				} else {// 向上滑动隐藏
					setVisible(false);
				}
				pY = event.getY();
		}
	}

	/**
	 * 设置组件是否出现的动画
	 * @param visible
	 */
	private void setVisible(boolean visible) {

		// Both 200 ms animators are built on every call, but only the one matching visible is
		// started.
		ObjectAnimator diss = ObjectAnimator.ofFloat( this , "TranslationY", getHeight()).setDuration(200);

		ObjectAnimator show = ObjectAnimator.ofFloat( this , "TranslationY" , 0).setDuration(200);

		if (!visible) {
			diss.start();
		} else {
			show.start();
		}
	}
}
