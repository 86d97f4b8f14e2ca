package com.garnoza.ydzikao.app;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.model.User;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseApplication extends Application {

	private static Context appContext;
	private static User user;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		URL.HOME_URL = getString(R.string.home_url);
		URL.ALI_UPLOAD = URL.HOME_URL;
		URL.WX_API = getString(R.string.wx_api_url);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		HttpReq.setSessionId(getCurrentUser().getSessionId());
	}

	public static Context getAppContext() {
		return appContext;
	}

	/** The current user, never null: loaded from the saved one on first use. */
	public static User getCurrentUser() {
		if (user == null) {
			user = SharedPreferenceManager.getUser();
		}
		return user;
	}

	public static void setUser(User u) {
		user = u;
	}

	/** Logged in = the user holds a session id (the temporary device user has none). */
	public static boolean isLogin() {
		return !TextUtils.isEmpty(getCurrentUser().getSessionId());
	}
}
