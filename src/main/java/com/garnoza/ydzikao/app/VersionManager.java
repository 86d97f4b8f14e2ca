package com.garnoza.ydzikao.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.utils.AppUtilCommon;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

/**
 * Asks the server for the newest app version and offers the update when it is newer than the
 * installed one.
 */
public class VersionManager {

	public interface ChackCallback {
		/**
		 * show is true when something was put in front of the user (the update dialog, or the
		 * error of a failed check); false means the installed version is the newest.
		 */
		void onUpdate(boolean show);
	}

	public static class Data extends Result {
		private int versionCode;
		private String versionName;
		private String des;
		private String url;

		public int getVersionCode() {
			return versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		public String getDes() {
			return des;
		}

		public String getUrl() {
			return url;
		}
	}

	/** Quiet check: a failure or no newer version shows nothing. */
	public void checkAppUpdate(Activity activity) {
		checkAppUpdate(activity, null);
	}

	public void checkAppUpdate(final Activity activity, final ChackCallback callback) {
		new BaseAsyncTask(new BaseAsyncTask.Listenner() {
			@Override
			public Serializable doInBackground(String marks) {
				return RequestAction.getInstance().getVersion();
			}

			@Override
			public void onPostExecute(Serializable serializable, String mark) {
				Data data = (Data) serializable;
				boolean show = false;
				if (data == null || data.getCode() != 0) {
					// Only a check the user asked for reports its failure.
					if (callback != null) {
						ToastUtil.show(data == null ? "网络连接失败" : data.getMsg());
						show = true;
					}
				} else if (data.getVersionCode() > AppUtil.getVersionCode(activity) && !activity.isFinishing()) {
					showUpdateDialog(activity, data);
					show = true;
				}
				if (callback != null) {
					callback.onUpdate(show);
				}
			}
		}).startTask();
	}

	private void showUpdateDialog(final Activity activity, final Data data) {
		String msg = "发现新版本" + (TextUtils.isEmpty(data.getVersionName()) ? "" : " V" + data.getVersionName())
				+ (TextUtils.isEmpty(data.getDes()) ? "" : "\n" + data.getDes());
		DialogUtil.instance().showDialogConfirm(activity, "版本更新", msg, "以后再说", "立即更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"立即更新".equals(v.getTag())) {
					return;
				}
				if (TextUtils.isEmpty(data.getUrl())) {
					AppUtilCommon.launchAppDetail(activity, activity.getPackageName());
					return;
				}
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getUrl())));
				} catch (ActivityNotFoundException e) {
					AppUtilCommon.launchAppDetail(activity, activity.getPackageName());
				}
			}
		});
	}
}
