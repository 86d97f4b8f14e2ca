/*
 * Settings screen with two toggles, show-answer and study alarm, each stored through
 * SharedPreferenceManager. The static fields mirror the stored values: they are loaded in
 * onCreate, and every toggle writes to both the field and the preference. getShowAnswerType
 * returns the static copy, which stays false until this screen has been created in the process or
 * setShowAnswerType has been called. invoke starts the screen for result with
 * CONSTANTS.REQUEST_EXAMSETTTING so the caller can react when it closes.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.CONSTANTS;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.utils.Logger;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;

public class QuestionPaperSettingActivity extends BaseActivity {
	private ToggleButton tbShowAnswer = null;
    private ToggleButton tbAlarm = null;
	private static boolean isShowAnswer = false;
	private static boolean isLearnAlarm = false;
	
	public static void invoke(Activity from){
		Intent i = new Intent();
		i.setClass(from, QuestionPaperSettingActivity.class);
		from.startActivityForResult(i, CONSTANTS.REQUEST_EXAMSETTTING);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_setting);
		setTitle("设置");
		initToggleB();
	}
	
	private void initToggleB(){
		isShowAnswer = SharedPreferenceManager.getShowAnswerType();
        isLearnAlarm = SharedPreferenceManager.getLearnAlarm();



        tbShowAnswer = findViewById(R.id.tbShowAnswer) ;
		// The stored state is applied before the listener is attached, so restoring it does not
		// write it back.
		tbShowAnswer.setChecked(isShowAnswer);
		tbShowAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setShowAnswerType(isChecked);
				Logger.e(this, "isShow==="+isChecked );
			}
		});

        tbAlarm = findViewById(R.id.tbAlarm) ;
        // Same order as above: set the checked state first, then attach the listener.
        tbAlarm.setChecked(isLearnAlarm);
        tbAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLearnAlarm(isChecked);
                Logger.e(this, "isShow aa===" + isChecked);
            }
        });

	}

    public static boolean getShowAnswerType() {
        return isShowAnswer;
    }

    public static void setShowAnswerType(boolean isshow) {
        isShowAnswer = isshow;
        SharedPreferenceManager.setShowAnswerType(isShowAnswer);
    }

    public static void setLearnAlarm(boolean isAlarm) {
        isLearnAlarm = isAlarm;
        SharedPreferenceManager.setLearnAlarm(isLearnAlarm);
    }

}
