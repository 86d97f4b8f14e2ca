package com.garnoza.ydzikao.business.teacher;

import android.os.Bundle;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;

/**
 * The teacher's balance. No server call reports a balance, so it shows 0.00.
 */
public class BalanceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		setTitle("余额");
	}
}
