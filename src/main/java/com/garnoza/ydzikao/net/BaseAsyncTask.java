/*
 * Runs a Listenner's doInBackground on a shared thread pool and hands the Serializable result,
 * with its mark string, to onPostExecute through a Handler. The result therefore comes back on the
 * thread that called startTask. Calling cancelTask stops delivery at two points: before posting
 * and on receipt. It does not interrupt the background call.
 */
package com.garnoza.ydzikao.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步task
 * 
 */
public class BaseAsyncTask {

	/**
	 * Static and shared by every instance, so at most 60 calls run at once and later tasks wait in
	 * the queue.
	 */
	public static ExecutorService pool = Executors.newFixedThreadPool(60);

	private Listenner atListenner;

	private volatile boolean isCancel;

	public interface Listenner {

		Serializable doInBackground(String marks);

		void onPostExecute(Serializable serializable, String mark);

	}

	public BaseAsyncTask() {
		super();
	}

	public BaseAsyncTask(Listenner atListenner) {
		super();
		this.atListenner = atListenner;
	}

	public void startTask() {
		startTask("default");
	}

	public void startTask(Listenner atListenner) {
		this.atListenner = atListenner;
		startTask("default");
	}

	public void cancelTask() {
		isCancel = true;
	}

	public void startTask(final String strMark) {

		// Built inside startTask with the no-argument constructor, so the calling thread must have
		// a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (isCancel)
					return;
				Bundle data = msg.getData();
				atListenner.onPostExecute(data.getSerializable("serializable"),
						data.getString("mark"));
			}
		};

		pool.execute(new Runnable() {
			@Override
			public void run() {
				Serializable serializable = atListenner
						.doInBackground(strMark);
				if (isCancel)
					return;
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putSerializable("serializable", serializable);
				bundle.putString("mark", strMark);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});

	}

}
