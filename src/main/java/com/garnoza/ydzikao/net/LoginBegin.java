/*
 * Logs in with a name and password off the UI thread, through BaseAsyncTask and
 * RequestAction.login. On a successful reply it stores the returned user's session id, the user
 * object and the password in application state and shared preferences. It then reports the outcome
 * to a LoginCallback. Static helpers check the login state and show a confirm dialog that can open
 * LoginActivity.
 */
package com.garnoza.ydzikao.net;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.me.login.LoginActivity;
import com.garnoza.ydzikao.model.User;
import com.garnoza.ydzikao.model.home.LoginResult;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.DialogUtil;

import java.io.Serializable;

public class LoginBegin {

	BaseAsyncTask loginAsyncTask;
	LoginCallback listenner;
	private String name;
	private String password;
	private String taskName = null;
	private String msgCode;
	private boolean isMsgLogin;

	public interface LoginCallback {
		void onSuccess(boolean isSuccess, String msg);
	}

	public LoginBegin(String name, String password, LoginCallback listenner) {
		this.listenner = listenner;
		this.name = name;
		this.password = password;
	}

	/***
	 * 登录
	 */
	public void asyncLogin() {

		// Returns without any callback when either credential is empty, so the caller never hears
		// back in that case.
		if (TextUtils.isEmpty(this.name)
				|| TextUtils.isEmpty(this.password))
			return;

		loginAsyncTask = new BaseAsyncTask(new BaseAsyncTask.Listenner() {
			@Override
			public void onPostExecute(Serializable serializable, String mark) {
				LoginResult loginResult = (LoginResult) serializable;
				// Code 0 means success. Any other code sends the server's message to the callback
				// as a failure.
				if (loginResult.getCode() == 0) {// login success
					// A successful reply without a user still reports success but stores nothing.
					if (loginResult.getUser() != null) {
						setUserInfo(loginResult.getUser(), password);
					}
					listenner.onSuccess(true, "登录成功");
				} else {
					listenner.onSuccess(false, loginResult.getMsg());
				}

			}

			@Override
			public Serializable doInBackground(String marks) {
				return RequestAction.getInstance().login(name, password);
			}
		});
		// With no task name set, the task runs under the mark "default".
		if (taskName != null) {
			loginAsyncTask.startTask(taskName);
		} else {
			loginAsyncTask.startTask();
		}

	}

	/**
	 * Order matters here. The user must be placed in BaseApplication before getCurrentUser can
	 * receive the password and be saved to preferences.
	 */
	public static void setUserInfo(User user, String password) {
		HttpReq.setSessionId(user.getSessionId());
		BaseApplication.setUser(user);
		BaseApplication.getCurrentUser().setPassword(password);
		SharedPreferenceManager.saveUser(BaseApplication.getCurrentUser());
	}

	/**
	 * Returns true at once when logged in. Otherwise it shows the dialog and returns false without
	 * waiting for a choice. The isTeacher flag picks which LoginActivity entry the confirm button
	 * opens.
	 */
	public static boolean isLoginDialog(final Activity activity, final boolean isTeacher) {
		if (BaseApplication.isLogin()) {
			return true;
		} else {
			DialogUtil.instance().showDialogConfirm(activity, null, "请登录",
					"取消", "确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog reports the pressed button through the view's tag. Only
							// the confirm label opens login, and cancel just closes the dialog.
							if ("确定".equals(v.getTag())) {
								if (isTeacher) {
									LoginActivity.invokeFromTeacher(activity);
								} else {
									LoginActivity.invoke(activity);
								}
								
							}
						}
					});
			return false;
		}
	}
	
	public static boolean isLoginDialog(final Activity activity) {
		return isLoginDialog(activity, false);
	}
	
	/**
	 * Shows the same prompt without checking login state, and always opens the non-teacher login
	 * entry.
	 */
	public static void showLoginAlert(final Activity activity){
		DialogUtil.instance().showDialogConfirm(activity, null, "请登录",
				"取消", "确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if ("确定".equals(v.getTag())) {
							LoginActivity.invoke(activity);
						}
					}
		});
	}

}
