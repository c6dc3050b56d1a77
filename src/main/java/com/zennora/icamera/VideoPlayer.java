/*
 * Plays a recorded clip whose path arrives as the videoPath extra, drawing decoded frames on the
 * surface view and writing their audio through ICameraOperation. onCreate opens the audio and the
 * file, reads the clip's total seconds and frames, and starts a background playback thread. That
 * thread shows the first frame and then posts Pause_Video, so the player opens paused. While
 * playing, the thread derives the position from wall-clock time plus offsettime and sends
 * UpdateTime each new second; the handler then refreshes the seek bar, the elapsed time and a
 * clock time built from the file name's timestamp digits. Pausing, resuming, seeking and replaying
 * all work by setting offsettime and isStop and starting a fresh thread, and the back button,
 * onBackPressed and onDestroy set isStop and join the thread before closing the file and audio.
 */
package com.zennora.icamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wifiview.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class VideoPlayer extends Activity {

	/**
	 * Values of Message.what that the handler's switch tests; the playback thread and the timer
	 * send them.
	 */
	protected static final int UpdateTime = 1;
	protected static final int ShowVideo = 5;
	protected static final int ShowTime = 3;
	protected static final int HideTime = 2;
	protected static final int Pause_Video = 11;
	// 视频控制组件
	private SurfaceView CM215_Video_SurfaceViews = null;
	private TextView CM215_Video_Title = null;
	private ImageView CM215_Video_Back = null;
	private ImageView CM215_Video_PlayState = null; // 播放或暂停
	private TextView CM215_Video_CurTime = null; // 当前时间
	private TextView CM215_Video_TotalTime = null; // 总的时间
	private SeekBar CM215_Video_TimeBar = null; // 进度条
	private ImageView CM215_Video_State = null; // 状态

	private String CurVideoPath = ""; // 当前视频路径
	private volatile boolean isStop = false;
	/**
	 * Clip length in whole seconds, truncated from iCameraGetTotalTime; it is the seek bar's
	 * maximum and the end test in the playback loop.
	 */
	private int totaltime = 0;
	/**
	 * When this and totaltime are both zero, the click handlers refuse to play.
	 */
	private int totalframe = 0;
	private double pausetime = 0.0;
	/**
	 * Playback position in seconds, written by the playback thread and read by the UI runnables;
	 * Pause copies it into offsettime.
	 */
	private double curtime = 0.0;
	/**
	 * Position in seconds from which a newly started playback thread counts; pausing and seeking
	 * set it.
	 */
	protected double offsettime = 0.0;
	protected boolean isOver = false;
	/**
	 * Wall-clock milliseconds at which the current thread began counting, so curtime = offsettime
	 * + (now - oldtime) / 1000.
	 */
	protected long oldtime = 0;
	/**
	 * Last wall-clock reading taken by the loop; a seek makes it the new oldtime.
	 */
	protected long curtime1 = 0;
	protected boolean isHide = false;
	/**
	 * Cleared after the first decoded frame, so only that frame triggers Pause_Video.
	 */
	protected boolean is_first = true;
	protected Thread ThreadTimeHide = null;
	protected Thread ThreadTimeShow = null;
	protected boolean recount_time = true;
	private RelativeLayout CM215_VideoPlayer_Top_Layout = null;
	private RelativeLayout CM215_VideoPlayer_Time_Layout = null;
	
	private TextView tv_VideoPlayer_Time;  //时间
	
	private String timeString = "";   //视频的时间戳
	/**
	 * Set by getVideoTime before playback starts; the UpdateTime runnable and RePlay parse it, so
	 * it must hold the 14 digits of yyyyMMddHHmmss.
	 */
	private String subName = "";  //截掉后缀后的时间戳
	
	protected long TimeOffset = 0;
	protected boolean isPlay;
	/**
	 * Starts true because the first frame pauses playback on its own, so the first tap on the play
	 * button resumes.
	 */
	protected boolean isPause = true;
	protected long LastMicroSecond;
	protected long Race_Current_Time;
	private Timer CM215_Top_Timer = null;
	private TimerTask CM215_Top_TimerTask = null;
	/**
	 * Set by startTimer and cleared by cancelTimer; onDestroy releases resources only while it is
	 * still set, so the back paths that already released them are not repeated.
	 */
	private boolean isRunning = false;

	private ICameraOperation iCameraOperation;
	private volatile Thread playThread = null; // the latest playback thread; older ones end
	
	protected String TAG = "VideoPlayer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		// 初始化iCameraOperation
		iCameraOperation = new ICameraOperation(this, handler);

		// 接受传递过来的视频录像路径
		CurVideoPath = this.getIntent().getStringExtra("videoPath")
				.replace(".jpg", ".avi");
		// 获取文件名称
		File file = new File(CurVideoPath);
		String name = file.getName();

		// 执行打开声音操作
		iCameraOperation.iCameraOpenVoice();
		// 初始化视频播放控件视图
		Init();
		
		

		// The file must be open before the total time, frame count and frames below are read.
		iCameraOperation.iCameraOpenFile(CurVideoPath);
		
		//显示时间  
		timeString = getVideoTime();	//获取视频的时间戳
		tv_VideoPlayer_Time.setText(timeString);
      
		// 获取总的时间
		totaltime = (int) iCameraOperation.iCameraGetTotalTime();
		totalframe = iCameraOperation.iCameraGetTotalFrame();
		
		Log.d(TAG, "this video total frame "+ totalframe);
		// Playback starts before the seek bar's maximum is set.
		Play();

		// Frames 0 and 1 are also decoded and drawn here, but only when the clip has more than
		// three frames; the second overwrites the first.
		if (iCameraOperation.iCameraGetTotalFrame() > 3) {
			for (int i = 0; i < 2; i++) {
				byte[] data = iCameraOperation.iCameraGetOneFrame(i);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
				CM215_Video_SurfaceViews.SetBitmap(bitmap);
			}
		}

		// 设置进度条的最大值
		CM215_Video_TimeBar.setMax(totaltime);
		CM215_Video_TimeBar.setProgress(0);

		// 设置总的时间值
		int hour = 0;
		int minute = 0;
		int second = 0;
		// Example: totaltime 3725 gives 01:02:05, since 3725 / 3600 = 1, 3725 / 60 = 62 and 62 %
		// 60 = 2, and 3725 % 60 = 5.
		hour = totaltime / 3600;
		minute = totaltime / 60 % 60;
		second = totaltime % 60;
		String bufString = "/" + String.format("%02d:%02d:%02d", hour, minute,
				second);
		CM215_Video_TotalTime.setText(bufString);
		CM215_Video_CurTime.setText("00:00:00");
		CM215_Video_Title.setText(name);
		// 开启定时器
		startTimer();
	}

	// 初始化播放界面主要组件
	private void Init() {
		CM215_Video_SurfaceViews = findViewById(R.id.playback_surfaceview);
		CM215_Video_Title = findViewById(R.id.cm215_videoplayer_title);
		CM215_Video_Back = findViewById(R.id.cm215_videoplayer_back);
		CM215_Video_PlayState = findViewById(R.id.cm215_videoplayer_play_state);
		CM215_Video_State = findViewById(R.id.cm215_videoplayer_state);
		CM215_Video_CurTime = findViewById(R.id.cm215_videoplayer_curtime);
		CM215_Video_TotalTime = findViewById(R.id.cm215_videoplayer_totaltime);
		CM215_Video_TimeBar = findViewById(R.id.cm215_videoplayer_seekbar);
		CM215_Video_TimeBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
		CM215_VideoPlayer_Top_Layout = this.findViewById(R.id.cm215_videoplayer_top_layout);
		CM215_VideoPlayer_Time_Layout = this.findViewById(R.id.cm215_videoplayer_bottom_timebar_layout);
		// One ClickListener class serves all four views and switches on the view id.
		CM215_Video_Back.setOnClickListener(new ClickListener());
		CM215_Video_State.setOnClickListener(new ClickListener());
		CM215_Video_SurfaceViews.setOnClickListener(new ClickListener());
		CM215_Video_PlayState.setOnClickListener(new ClickListener());
		
		// 显示时间
		tv_VideoPlayer_Time = findViewById(R.id.tv_VideoPlayer_Time);

		
		
		
	}

	// 播放
	public void Play() {
		// 开启新线程
		playThread = new Thread() {
			@Override
			public void run() {
				// 获取播放起始时间，用来做时间进度中的当前时间使用
				oldtime = System.currentTimeMillis();
				// old holds the last whole second reported, so UpdateTime is sent once per second
				// instead of once per frame.
				int old = 0;
				int newtime = 0;
				curtime = 0;
				isPlay = true;
				// isStop is volatile, so a pause or exit set on the UI thread is seen by the next
				// iteration.
				while (isStop == false && playThread == this) {
					// 获取时间戳
					curtime1 = System.currentTimeMillis();
					// Example: offsettime 12.0 with 2500 ms since oldtime gives curtime 14.5 and
					// newtime 14.
					curtime = (offsettime + (curtime1 - oldtime) / 1000.0);
					newtime = (int) curtime;
					if (newtime != old) {
						old = newtime;
						Message msg = new Message();
						msg.what = UpdateTime;
						handler.sendMessage(msg);
					}
					// isOver tells RePlay and a seek that the clip ended and a new thread must
					// start.
					if (curtime >= totaltime) {
						// 播放结束以后，还原相关变量状态
						isOver = true;
						isStop = true;
						isPlay = false;
						// 退出播放
						break;
					}
					// Frames and audio are fetched by the fractional position; the loop has no
					// sleep, so it repeats as fast as these calls return.
					byte[] data = iCameraOperation.iCameraGetOneSecond(curtime);
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					CM215_Video_SurfaceViews.SetBitmap(bitmap);
					if (is_first) {
						is_first = false;
						Message msg = new Message();
						msg.what = Pause_Video;
						handler.sendMessage(msg);
					}
					byte[] voice = iCameraOperation.iCameraGetVoice(curtime);
					// An empty voice array means there is nothing to write for this position.
					if (voice.length > 0) {
						iCameraOperation.iCameraWriteData(voice);
					}
				}
			}
		};
		playThread.start();
	}

	/**
	 * Created on the thread running onCreate, so its messages are handled on the UI thread; each
	 * runnable is posted to the time view and reads curtime when it runs, not when the message was
	 * sent.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UpdateTime:
				CM215_Video_CurTime.post(new Runnable() {
					public void run() {
						int nums = (int) curtime;
						CM215_Video_TimeBar.setProgress(nums);

						// 转换成时：分：秒的格式
						int hour = 0;
						int minute = 0;
						int second = 0;
						hour = nums / 3600;
						minute = nums / 60 % 60;
						second = nums % 60;
						String bufString = String.format("%02d:%02d:%02d",
								hour, minute, second);
						CM215_Video_CurTime.setText(bufString);
						
						
						// The elapsed seconds are added to the seconds of the file name's
						// yyyyMMddHHmmss digits; parsing carries them into minutes and hours.
						String timeStr = subName.substring(0, 12)
								+ (Integer.parseInt(subName.substring(12)) + nums);
						// Example: seconds digits 50 with nums 15 give a stem ending in 65, which
						// is shown with the minute one higher and the seconds at 05.
						tv_VideoPlayer_Time.setText(transTime(timeStr));
						
					}
				});
				break;
			// Sent by the timer; it records that the controls count as hidden and refreshes the
			// bar and the elapsed time, but not the clock text.
			case HideTime:
				isHide = true;
				CM215_Video_CurTime.post(new Runnable() {
					public void run() {
						int nums = (int) curtime;
						CM215_Video_TimeBar.setProgress(nums);

						// 转换成时：分：秒的格式
						int hour = 0;
						int minute = 0;
						int second = 0;

						hour = nums / 3600;
						minute = nums / 60 % 60;
						second = nums % 60;
						String bufString = String.format("%02d:%02d:%02d",
								hour, minute, second);

						CM215_Video_CurTime.setText(bufString);
					}
				});
				break;
			// Clears isHide and refreshes the same two views.
			case ShowTime:
				isHide = false;
				CM215_Video_CurTime.post(new Runnable() {
					public void run() {
						int nums = (int) curtime;
						CM215_Video_TimeBar.setProgress(nums);
						// 转换成时：分：秒的格式
						int hour = 0;
						int minute = 0;
						int second = 0;
						hour = nums / 3600;
						minute = nums / 60 % 60;
						second = nums % 60;
						String bufString = String.format("%02d:%02d:%02d",
								hour, minute, second);
						CM215_Video_CurTime.setText(bufString);
					}
				});
				break;
			// Runs Pause on the UI thread, where it can change the play-state icon.
			case Pause_Video:
				Pause();
				break;
			}
		}
	};
	
	
	//获取视频的时间戳
	private String getVideoTime() {
		
		String timeString = "";
		
		if (CurVideoPath != null) {
			// 获取文件名称
			File file = new File(CurVideoPath);
			String name = file.getName();
			
			//获取文件名称截掉后缀后的时间戳
			int index = name.indexOf(".");
			// The name must contain a dot, and its stem must match yyyyMMddHHmmss for the parse
			// below.
			subName = name.substring(0, index);
			
			Date dateTime = null;
			try {
				dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
						.parse(subName);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			timeString = simpleDateFormat.format(dateTime);
		}
		return timeString;
	}

	/**
	 * Reformats 14 timestamp digits as yyyy-MM-dd HH:mm:ss; used for the clock text during
	 * playback and when a replay returns to the start.
	 */
	private String transTime(String time) {
		Date dateTime = null;
		try {
			dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
					.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dateTime);
	}
	
	/**
	 * Schedules a single hide event 5 seconds after the call; isHide is checked so that no message
	 * is sent if a tap already hid the controls.
	 */
	public void startTimer() {
		CM215_Top_Timer = new Timer();
		CM215_Top_TimerTask = new TimerTask() {
			@Override
			public void run() {
				if (!isHide) {
					isHide = true;
					Message msg = new Message();
					msg.what = HideTime;
					handler.sendMessage(msg);
				}
			}
		};
		CM215_Top_Timer.schedule(CM215_Top_TimerTask, 5000);
		isRunning = true;
	}

	/**
	 * Clearing isRunning tells onDestroy that resources were already released; Timer.cancel drops
	 * a hide task that is still pending.
	 */
	public void cancelTimer() {
		if (isRunning) {
			isRunning = false;
		}
		CM215_Top_Timer.cancel();
	}

	/**
	 * Saving curtime into offsettime makes the next Play resume from the same second, and isStop
	 * ends the running loop.
	 */
	public void Pause() {
		CM215_Video_PlayState.setImageResource(R.drawable.bsj);
		pausetime = curtime;
		Log.d(TAG,"pause time "+pausetime);
		offsettime = curtime;
		isStop = true;
		isPlay = false;
		Message msg = new Message();
		// UpdateTime makes the shown time and seek bar match the paused position.
		msg.what = UpdateTime;
		handler.sendMessage(msg);
	}

	// 重新播放
	public void RePlay() {
		// isStop must be cleared before Play, or the new thread's loop would exit at once.
		isStop = false;
		// After the end, the position and views return to zero and the clock shows the file's
		// start time.
		if (isOver) {
			isOver = false;
			offsettime = 0;
			curtime = 0;
			pausetime = 0;
			CM215_Video_TimeBar.setProgress(0);
			CM215_Video_CurTime.setText("00:00:00");
			
			
			tv_VideoPlayer_Time.setText(transTime(subName));
			
			
		}
		Play();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cancelTimer();
		// Setting isStop ends the playback loop; it is waited for before the file and audio are
		// closed.
		isStop = true;
		waitForPlayback();
		iCameraOperation.iCameraCloseFile();
		iCameraOperation.iCameraCloseVoice();
		finish();
	}

	// Waits for the playback loop to end after isStop is set, so the file and audio can be closed.
	private void waitForPlayback() {
		try {
			// playThread is set by Play in onCreate, so it exists here; join blocks the UI thread
			// until the loop's current frame and audio calls return.
			playThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Back cancels the timer and releases all; a rotation or the system destroys without it.
		if (isRunning) {
			cancelTimer();
			isStop = true;
			waitForPlayback();
			iCameraOperation.iCameraCloseFile();
			iCameraOperation.iCameraCloseVoice();
		}
		super.onDestroy();
	}

	// 拖动
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The playback's own per-second updates move the bar too; only the user's drag seeks.
			if (!fromUser) {
				return;
			}
			// Rebasing on the loop's last clock reading makes the next curtime the progress plus
			// the few milliseconds since then, so progress 30 gives about 30.0; while paused, the
			// next Play starts from offsettime, so resuming begins at the dragged second.
			oldtime = curtime1;
			offsettime = progress;
			// This call re-enters onProgressChanged with fromUser false, which returns at once.
			CM215_Video_TimeBar.setProgress(progress);
			// A finished clip has no running thread, so a drag starts one from the chosen second.
			if (isOver) {
				isOver = false;
				isStop = false;
				offsettime = progress;
				Play();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.playback_surfaceview:
				// Tapping the picture toggles both control bars and isHide together.
				if (isHide) {
					isHide = false;
					CM215_VideoPlayer_Time_Layout.setVisibility(View.VISIBLE);
					CM215_VideoPlayer_Top_Layout.setVisibility(View.VISIBLE);
				} else {
					isHide = true;
					CM215_VideoPlayer_Time_Layout.setVisibility(View.GONE);
					CM215_VideoPlayer_Top_Layout.setVisibility(View.GONE);
				}
				break;
			case R.id.cm215_videoplayer_back:
				// Ends the loop and waits for it before the audio and the file are closed.
				cancelTimer();
				isStop = true;
				waitForPlayback();
				iCameraOperation.iCameraCloseVoice();
				iCameraOperation.iCameraCloseFile();
				finish();
				break;
			case R.id.cm215_videoplayer_play_state:
				// Zero seconds and zero frames mark a clip that cannot be played, so a toast is
				// shown instead.
				if((totaltime == 0) && (totalframe == 0)) {
					Toast.makeText(VideoPlayer.this, "该视频已损坏，不能播放。", 2000).show();
					break;
				}
				recount_time = false;
				// When isPause is set, playback resumes through RePlay; otherwise the clip pauses
				// and the large state icon is shown.
				if (isPause) {
					if((totaltime == 0) && (totalframe == 0)) {
						Toast.makeText(VideoPlayer.this, "该视频已损坏，不能播放。", 2000).show();
						break;
					}
					isPlay = true;
					isStop = false;
					CM215_Video_PlayState.setImageResource(R.drawable.bjx);
					RePlay();
					LastMicroSecond = System.currentTimeMillis();
					CM215_Video_State.setVisibility(View.GONE);
					isPause = false;
				} else {
					Pause();
					isStop = true;
					isPlay = false;
					CM215_Video_PlayState.setImageResource(R.drawable.bsj);
					TimeOffset = Race_Current_Time;
					CM215_Video_State.setVisibility(View.VISIBLE);
					isPause = true;
				}
				break;
			case R.id.cm215_videoplayer_state:
				// The state icon only resumes, with the same steps as the resume branch of the
				// play button.
				if((totaltime == 0) && (totalframe == 0)) {
					Toast.makeText(VideoPlayer.this, "该视频已损坏，不能播放。", 2000).show();
					break;
				}
				Log.e(TAG, "2222222222");
				isPlay = true;
				isStop = false;
				CM215_Video_PlayState.setImageResource(R.drawable.bjx);
				RePlay();
				LastMicroSecond = System.currentTimeMillis();
				CM215_Video_State.setVisibility(View.GONE);
				isPause = false;
				break;
			}
		}
	};
}
