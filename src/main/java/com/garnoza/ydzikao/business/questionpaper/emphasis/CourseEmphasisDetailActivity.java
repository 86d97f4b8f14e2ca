/*
 * Shows one course-emphasis item: its JSON content becomes a list of text or image rows, and an
 * attached audio file is played through the top layout's play button and seek bar. A tap plays the
 * cached file at filesDir/url if it exists, or downloads it there first, showing download percent
 * as the seek bar's secondary progress, then prepares and starts the single MediaPlayer. While
 * playStatus is 2, a pool-thread loop reads the position once a second and posts seek bar progress
 * to the UI thread. A call-state listener pauses playback on ringing and resumes it on idle.
 * Failures go through dropAudio so the next tap retries, and onDestroy unregisters the listener,
 * ends the loop and releases the player.
 */
package com.garnoza.ydzikao.business.questionpaper.emphasis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.business.media.MediaPlayerService;
import com.garnoza.ydzikao.business.questionpaper.ImgBrowserActivity;
import com.garnoza.ydzikao.model.emphasis.CourseEmphasis;
import com.garnoza.ydzikao.model.home.QP_ConItem;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.HttpReq;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.NotificationUtil;
import com.garnoza.ydzikao.utils.ali.AliDownloadUtil;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CourseEmphasisDetailActivity extends BaseActivity {

	/**
	 * Filled once in onCreate; the adapter reads this field directly, so rows change only through
	 * its contents and a notify call.
	 */
	ArrayList<QP_ConItem> list = new ArrayList<>();

	CourseEmphasisTopLayout ctLayout;
	private ListView listView;

	MAdapter mAdapter;

	CourseEmphasis cer;

	AliDownloadUtil aDownload;

	//-----------------------------------------------------------------------
	final MediaPlayer mp = new MediaPlayer();
	/**
	 * Set after setDataSource and prepare succeed; only dropAudio clears it again.
	 */
	boolean prepare = false; //是否加载完成了
	/**
	 * Static, so these values outlive the activity instance and are shared between instances.
	 */
	private static int duration=0; // 总时间
	private static int currentPosition = 0; // 定义目前播放时间
	/**
	 * 0 idle or destroyed, 1 paused, 2 playing, 3 finished. Each instance has its own, as it has
	 * its own player; onDestroy resets it to 0 to stop the progress loop, which reads it from a
	 * pool thread.
	 */
	private volatile int playStatus = 0;
	/** Registered in telephony, removed again in onDestroy. */
	PhoneStateListener phoneListener;
	//-----------------------------------------------------------------------

	public static void invoke(Activity activity, CourseEmphasis cer) {
		// The item travels as a Serializable extra under "cer", which onCreate reads back with no
		// null check, so this is the expected way in; request code 0.
		Intent intent = new Intent(activity, CourseEmphasisDetailActivity.class);
		intent.putExtra("cer", cer);
		activity.startActivityForResult(intent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_emphasis_detail);
		
		ctLayout = findViewById( R.id.ctLayout);
		aDownload = new AliDownloadUtil(this);
		cer = (CourseEmphasis) getIntent().getSerializableExtra("cer");
		
		setTitle( cer.getTitle());
		listView = findViewById(R.id.listView);
		mAdapter = new MAdapter();
		listView.setAdapter(mAdapter);
		// The content is a JSON array of QP_ConItem; it is parsed into a local list, copied into
		// the field, and then the adapter is told.
		ArrayList<QP_ConItem> list = new Gson().fromJson( cer.getContent() , new TypeToken<ArrayList<QP_ConItem>>() {
		}.getType());
		this.list.addAll(list);
		mAdapter.notifyDataSetChanged();
		
		telephony();
		
		initClick();
		
	}

	private void initClick() {
		// An empty listen name, or the literal text "null", hides the whole media frame, so no
		// playback controls appear.
		if (TextUtils.isEmpty( cer.getListenName() ) || "null".equals( cer.getListenName())) {
			findViewById(R.id.flMedia).setVisibility( View.GONE);
		}
		
		ctLayout.ivPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon flips to pause before playMp3 runs; if playMp3 pauses instead, it sets
				// the icon back to play.
				ctLayout.ivPlay.setImageDrawable( getResources().getDrawable(R.mipmap.pause));
				playMp3( cer.getListenName());
			}
		});
		
		ctLayout.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				//progress : 0~100
				if (fromUser) {
					// Maps the 0 to 100 bar onto milliseconds with integer division first, e.g.
					// duration 245000 and progress 40 give 2450 * 40 = 98000 ms. Progress set by
					// the polling loop has fromUser false, so it never seeks.
					if ( progress > 0) {
						mp.seekTo( duration /100 * progress);
					}else {
						mp.seekTo(0);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each list touch also goes to the top layout, which slides itself by drag
				// direction; returning false leaves the event to the list so it still scrolls.
				ctLayout.onTouch(v, event);
				return false;
			}
		});
	}
	
	/**
	 * Acts as a toggle: a playing player is paused with status 1; otherwise the listeners are set
	 * and the file is played from cache or downloaded first. The url serves as both the local file
	 * name and the remote key.
	 */
	public void playMp3(String url){
		
		Intent intent = new Intent(this, MediaPlayerService.class);
		startService(intent);
		
		File audioFile = new File(getFilesDir().getPath() + "/" + url); //检查本地是否存在音频文件
		
		try {
			if (mp.isPlaying()){
				mp.pause(); //暂停播放
				playStatus = 1;
				ctLayout.ivPlay. setImageDrawable( getResources().getDrawable(R.mipmap.play));
			}else{
				
				// Listeners are installed again on every non-pause tap; each new one replaces the
				// last.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						ctLayout.ivPlay. setImageDrawable( getResources().getDrawable(R.mipmap.play));
						// Status 3 makes the polling loop exit on its next check.
						playStatus = 3;
					}
				});
				
				//播放音频异常，删除本地文件
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						dropAudio(audioFile);
						return false;
					}
				});
				
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Kept in the static field that both the seek mapping and the progress
						// loop divide by.
						duration =  mp.getDuration();  //获取歌曲时长
					}
				});
				
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						
					}
				});
				
				if (audioFile.exists()){  //文件存在,则直接播放
					
					// Full secondary progress marks a cached file as wholly available.
					ctLayout.seekBar.setSecondaryProgress(100);
					
					
					// The player is given a data source only once per activity, or again after an
					// error; later plays resume the already prepared player without reopening the
					// file.
					if (!prepare) {
						mp.setDataSource(audioFile.getAbsolutePath()); //设置该mp3的数据源
						mp.prepare();
						prepare = true;
						NotificationUtil.showMessage(CourseEmphasisDetailActivity.this , CourseEmphasisDetailActivity.class, cer);
					}
					// Status must be 2 before calcPlayProgress, or the new loop would stop on its
					// first check.
					playStatus = 2;
					mp.start();
					
					calcPlayProgress();
					return;
				}
				//文件不存在，下载文件
				
				ctLayout.ivPlay.setEnabled(false);
				ctLayout.pb.setVisibility(View.VISIBLE);

				String privateUrl = URL.getPrivateUrl(url, URL.FOLDER_CE_LISTEN);
				// Created on the UI thread, so messages arrive there; what carries the percent,
				// 100 meaning done and a negative value meaning failure.
				HttpReq.getIncetence().download(privateUrl, audioFile.getAbsolutePath(), new Handler(){
					public void handleMessage(Message msg) {
						// A download that ends after the screen closed leaves the released player alone.
						if (isDestroyed()) return;
						ctLayout.seekBar.setSecondaryProgress(msg.what);

						if (msg.what == 100) {//100表示下载完成
							ToastUtil.show("下载完成");

							ctLayout.ivPlay.setEnabled(true);
							ctLayout.pb.setVisibility(View.GONE);
							
							
							try {
								// Same guard as the cached path: a player already prepared is only
								// started.
								if (!prepare) {
									mp.setDataSource(audioFile.getAbsolutePath());
									mp.prepare();
									prepare = true;
									NotificationUtil.showMessage(CourseEmphasisDetailActivity.this  , CourseEmphasisDetailActivity.class, cer );
								}
								mp.start();
								playStatus = 2;
								calcPlayProgress();
							} catch (IOException e) {
								// An unreadable download is dropped, as a failed playback is.
								e.printStackTrace();
								dropAudio(audioFile);
							}
						} else if (msg.what < 0) {// a failed download lets the user tap again
							dropAudio(audioFile);
						}

					};
				});
			}
		} catch (Exception e) {
			// A cached file that can't be played is dropped and fetched again on the next tap.
			e.printStackTrace();
			dropAudio(audioFile);
		}
	}

	/**
	 * Removes an audio file that failed to play or to download and resets the player, then hands
	 * the play button back, so the next tap downloads the file again and prepares it anew.
	 */
	private void dropAudio(File file) {
		file.delete();
		mp.reset();
		prepare = false;
		ctLayout.ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.play));
		ctLayout.ivPlay.setEnabled(true);
		ctLayout.pb.setVisibility(View.GONE);
	}

	/**
	 * Polls on a shared pool thread; any status other than 2 ends the loop. E.g. position 98000 of
	 * 245000 gives 98000 * 100 / 245000 = 40; the long arithmetic keeps position * 100 from
	 * overflowing an int.
	 */
	private void calcPlayProgress(){
		
		BaseAsyncTask.pool.execute(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (playStatus == 2) {
						final long currentPosition = mp.getCurrentPosition();
						CourseEmphasisDetailActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ctLayout.seekBar.setProgress( (int)(currentPosition * 100L / duration ));
							}
						});
					}else{
						break; //退出线程
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// The notification and the call listener go first; stop, status 0 and release follow, in
		// that order.
		NotificationUtil.destroy(this );
		if (phoneListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		// Stopping here also makes a running progress loop exit on its next check, since
		// playStatus drops to 0; the player is then released.
		mp.stop();
		playStatus = 0;
		mp.release();
		super.onDestroy();
	}

	/**
	 * Each entry is drawn as text for type 0 or as an image for type 1; any other type changes
	 * neither view.
	 */
	public class MAdapter extends BaseAdapter {

		/**
		 * One options object, caching on disk and in memory, shared by all rows.
		 */
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
				.build();

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final QP_ConItem item = list.get(position);
			Holder holder = null;

			// A new row is inflated only when none is recycled; recycled rows reuse the Holder
			// stored in their tag.
			if (convertView == null) {
				convertView = View.inflate(CourseEmphasisDetailActivity.this, R.layout.item_con_json, null);
				holder = new Holder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (item.getType() == 0) {
				holder.tvCon.setVisibility(View.VISIBLE);
				holder.ivIcon.setVisibility(View.GONE);
				// Line breaks stored as a literal backslash followed by n become real newlines;
				// the regex "\\\\n" matches exactly that pair.
				holder.tvCon.setText(item.getCon().replaceAll("\\\\n", "\n"));
			} else if (item.getType() == 1) {
				holder.tvCon.setVisibility(View.GONE);
				holder.ivIcon.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage( URL.getUrl(item.getCon(), URL.FOLDER_EMPHASIS),
						holder.ivIcon, options);
				// The listener is set again on each bind, so a recycled row opens the image of its
				// current item full screen.
				holder.ivIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImgBrowserActivity.invoke(CourseEmphasisDetailActivity.this,
								URL.getUrl(item.getCon(), URL.FOLDER_EMPHASIS));
					}
				});
			}
			// The see-more link is hidden on every row.
			holder.seeMore.setVisibility(View.GONE);
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

	/**
	 * Caches the three row views so recycled rows skip repeated lookups.
	 */
	public static class Holder {
		TextView tvCon;
		ImageView ivIcon;
		TextView seeMore;

		Holder(View view) {
			ivIcon = view.findViewById(R.id.ivIcon);
			tvCon = view.findViewById(R.id.tvCon);
			seeMore = view.findViewById(R.id.seeMore);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void telephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			try {
				// Kept in phoneListener so onDestroy can unregister it; an exception during
				// registration is ignored, leaving playback without call handling.
				telephonyManager.listen(phoneListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						switch (state) {
							case TelephonyManager.CALL_STATE_IDLE:
								// 通话结束，继续播放
								if (playStatus == 2) {
									mp.start();
								}
								break;
							case TelephonyManager.CALL_STATE_RINGING:
								// 来电响铃，暂停播放
								if (playStatus == 2) {
									mp.pause();
								}
								break;
							default:
								break;
						}
						super.onCallStateChanged(state, incomingNumber);
					}
				}, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
			}
		}
	}
}
