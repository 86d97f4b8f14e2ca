package com.garnoza.ydzikao.business.media;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started, without extras or action, by CourseEmphasisDetailActivity.playMp3 when the user plays
 * a key point's audio; the activity plays the audio with its own MediaPlayer. So this is a plain
 * started service that carries no playback of its own and is not restarted after the system ends
 * it.
 */
public class MediaPlayerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
