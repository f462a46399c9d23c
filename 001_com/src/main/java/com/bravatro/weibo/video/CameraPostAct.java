/*
 * Shows a just-recorded video for review and lets the user discard it, record again or publish it.
 * onCreate reads the VideoPath and TransferID extras and sets up a MediaPlayer and its listeners,
 * then loadControls saves the file to ModelVideoDB and triggers a media scan. When the surface is
 * created, mediaPreview prepares the file and plays it muted briefly so a frame shows; the play
 * button then unmutes and starts a one-second Timer whose task posts to LocalHandler to update the
 * time label and SeekBar. mState is shared by the click handler, player listeners, timer and
 * handler, and gates what each may do.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.MP_STATE;
import com.bravatro.weibo.player.OnViewChangeListener;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.widget.PlayerSurfaceView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类说明：视频录制完成后显示发送的页面
 * 
 */
public class CameraPostAct extends Activity implements View.OnClickListener {
	/**
	 * What codes for LocalHandler; PAUSE_DELAY is the milliseconds between starting the muted
	 * preview and pausing it.
	 */
	final int MSG_WHAT_PAUSE = 0;
	final int MSG_WHAT_TIMER= 1;
	final int PAUSE_DELAY = 300;
	
	ModelVideo mLocalVideo;
	String mMediaPath; //视频内容
	
	PlayerSurfaceView m_videoView;
	
	MediaPlayer mediaPlayer;
	LocalHandler mHandler = new LocalHandler();	
	/**
	 * STARTED is the only state in which timer updates, the delayed pause and seek requests take
	 * effect.
	 */
	MP_STATE mState = MP_STATE.STATE_IDLE;
	Timer m_timer;
	int mDuration;	
	SeekBar mSeekBar;
	TextView mPlayTime;
	/**
	 * View size comes from VideoViewChangeListener and video size from the player; scale needs all
	 * four non-zero.
	 */
	int mViewW, mViewH, mImgW, mImgH;	 
	/**
	 * -1 means no transfer; every cancel and hand-off checks for it.
	 */
	int mTransferId;  //录制视频并上传的Id
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.camera_post);
		Intent intent = getIntent();
		mMediaPath = intent.getStringExtra("VideoPath");
		mTransferId = intent.getIntExtra("TransferID", -1);
		
		// Playback does not begin here; it waits for the surface to report creation.
		mediaPlayer = new MediaPlayer();		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnVideoSizeChangedListener(new MyVideoSizeChangeListener());
		mediaPlayer.setOnCompletionListener(new MycompletionListener());
		mediaPlayer.setOnErrorListener(new MyErrListener());
		m_videoView = (PlayerSurfaceView) this.findViewById(R.id.video_view);
		m_videoView.setViewChangeListener(new VideoViewChangeListener());
		loadControls();
	}
	
	@Override
	protected void onDestroy() {
		release();
		super.onDestroy();
	}
		
	/**
	 * Close and re-record cancel any upload transfer first; re-record reopens CameraAct for a
	 * private video, otherwise CameraLocalConfirmAct with VIEW_INVISIBLE set.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_close://放弃
			if(mTransferId != -1) TransferService.getService().cancelTransfer(mTransferId);
			release();
			finish();
			break;
		case R.id.layout_camera_again://重录
			if(mTransferId != -1) TransferService.getService().cancelTransfer(mTransferId);
			if(mLocalVideo.isPrivate())startActivity(new Intent(this, CameraAct.class));
			else startActivity(new Intent(this, CameraLocalConfirmAct.class).putExtra("VIEW_INVISIBLE", "1"));
			release();
			finish();
			break;
		case R.id.pause_ico:
			if (mState == MP_STATE.STATE_STARTED) {
				mediaPlayer.pause();// 暂停
				mState = MP_STATE.STATE_PAUSED;
			}
			// Buttons are reset even when nothing was playing, since the completion and error
			// listeners route through this case.
			findViewById(R.id.layout_bar_play).setVisibility(View.GONE);
			findViewById(R.id.play_ico).setVisibility(View.VISIBLE);
			break;//播放按钮
		case R.id.play_ico:
			// A failed prepare leaves STATE_ERR, which disables playing.
			if (mState == MP_STATE.STATE_ERR)
				return;
				findViewById(R.id.layout_bar_play).setVisibility(View.VISIBLE);
				v.setVisibility(View.INVISIBLE);
				// Unmutes because the preview ran at zero volume.
				mediaPlayer.setVolume(1, 1);
				mediaPlayer.start();
				mState = MP_STATE.STATE_STARTED;
				// The timer is created once and kept across pauses; its task only posts while
				// STARTED.
				if (m_timer == null) {
					m_timer = new Timer();
					m_timer.scheduleAtFixedRate(new PlayerTimerTask(), 1000, 1000);
				}
			break;
		case R.id.camera_publish://发布
			// The player is released before either branch and the activity finishes in both. With
			// no cached letter target, the video is handed to CameraEffectAct through CacheService
			// under "LocalVideo"; otherwise it is marked as a letter restricted to that target's
			// uid and published directly with the transfer id.
			release();
			Letter letterCamera=(Letter) CacheService.get("LetterCamera", true);
			if(letterCamera==null) {
				Intent intent = new Intent(this,CameraEffectAct.class);
				if(mTransferId != -1) intent.putExtra("TransferID", mTransferId);
				CacheService.set("LocalVideo", mLocalVideo);
				startActivity(intent);
			} else {
				mLocalVideo.name="发给["+letterCamera.nickName+"]的私频";
				mLocalVideo.des="私频发送";
				mLocalVideo.visibility=VBlog.VISIBILITY_LETTER;
				mLocalVideo.restrictUsers=""+letterCamera.uid;
				PublishObject.publish(mTransferId, mLocalVideo, this);
				Toast.makeText(this,"私频已经在发布中，请稍后查看！", Toast.LENGTH_LONG).show();
			}
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		switch (keyCode) // 返回键监听
		{
		// Back pauses while playing and otherwise acts like re-record; the key is always consumed.
		case KeyEvent.KEYCODE_BACK:
			if (mState == MP_STATE.STATE_STARTED)
				onClick(findViewById(R.id.pause_ico));
			else
				onClick(findViewById(R.id.layout_camera_again));
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}
	
	/** mediaplayer播放完成后的监听 */
	private class MycompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Setting COMPLETED first makes the pause case skip mediaPlayer.pause and only reset
			// the buttons.
			mState = MP_STATE.STATE_COMPLETED;
			onClick(findViewById(R.id.pause_ico));
		}
	}
	
	/** mediaplayer播放出错后的监听 */
	private class MyErrListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true stops MediaPlayer from also calling the completion listener, so
			// STATE_ERR is kept.
			mState = MP_STATE.STATE_ERR;
			onClick(findViewById(R.id.pause_ico));
			return true;
		}
	}
	
	/** video尺寸变化监听 */
	private class MyVideoSizeChangeListener implements MediaPlayer.OnVideoSizeChangedListener {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Rescales only when the dimensions change, using the last known view size.
			if (mImgW != width || mImgH != height) {
				mImgH = height;
				mImgW = width;
				scale(mViewW, mViewH);
			}
		}
	}
	
	/** 视频surfaceview的变化监听 */
	private class VideoViewChangeListener implements OnViewChangeListener {
		@Override
		public void onCreated() {
			// No preview is started once the activity is finishing.
			if (!isFinishing())
				mediaPreview();
		}

		@Override
		public void onChange(int w, int h, int oldw, int oldh) {
			// Only records the new size; the layout is not rescaled until the next video size
			// change.
			if (mViewW != w || mViewH != h) {
				mViewW = w;
				mViewH = h;
			}
		}
	}
	
	/** 进度条拖动监听事件 */
	private class PlayProgressChangeListenter implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		}
	
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
	
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress is a percentage: 50 on a 20000 ms video seeks to 10000 ms. When not playing
			// or the duration is unknown, the bar snaps back to 0.
			if (mState == MP_STATE.STATE_STARTED&& mediaPlayer.getDuration()>0) {
				mediaPlayer.seekTo(mediaPlayer.getDuration() * seekBar.getProgress() / 100);
			}
			else
				seekBar.setProgress(0);
		}
	}
	
	/** 进度更新Timer计时器 */
	public class PlayerTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer's own thread, so it only posts; views are touched in LocalHandler.
			if (mState == MP_STATE.STATE_STARTED) {
				mHandler.sendEmptyMessage(MSG_WHAT_TIMER);
			}			
		}
	}
	
	/** 处理预览暂停及播放进度更新的消息 */
	private class LocalHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Messages arriving in any other state are dropped, so a delayed pause after the user
			// paused or an error does nothing.
			if (mState == MP_STATE.STATE_STARTED) {
				switch (msg.what) {
				case MSG_WHAT_TIMER:
					// Example: position 75000 ms gives 75 s, shown as 01:15; with a 150 s duration
					// the bar goes to 50.
					int Duration = mediaPlayer.getCurrentPosition() / 1000;// 秒数
					mPlayTime.setText(String.format("%1$02d:%2$02d", Duration / 60, Duration % 60));
					int max = mediaPlayer.getDuration() / 1000;
					if (max > 0)
						mSeekBar.setProgress((int) ((float) Duration * 100 / (float) max));
					break;
				case MSG_WHAT_PAUSE:
					mediaPlayer.pause();
					mState = MP_STATE.STATE_PAUSED;
					break;
				}
			}
		}
	}

	/** 加载控件 */
	private void loadControls() {
		// 关闭
		View btn_return = findViewById(R.id.layout_close);
		btn_return.setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.bg_unit_words_del_selector));
		btn_return.setOnClickListener(this);
		// 重录
		btn_return = findViewById(R.id.layout_camera_again);
		btn_return.setOnClickListener(this);
		btn_return.setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.bg_unit_words_del_selector));
		// 发布
		findViewById(R.id.camera_publish).setOnClickListener(this);
		// 初始化播放及暂停按钮
		findViewById(R.id.play_ico).setOnClickListener(this);
		findViewById(R.id.pause_ico).setOnClickListener(this);
		mPlayTime = (TextView) findViewById(R.id.play_time);
		// 初始化SeekBar
		mSeekBar = (SeekBar) findViewById(R.id.play_seek);
		mSeekBar.setOnSeekBarChangeListener(new PlayProgressChangeListenter());
		//录制完保存下视频
		mLocalVideo=new ModelVideo();
		mLocalVideo.storePath=mMediaPath;
		// Name and length come from the path even when the file is missing; the DB insert and
		// gallery scan run only if it exists.
		File file=new File(mMediaPath);
		mLocalVideo.name=file.getName();
		mLocalVideo.length=(int)file.length();
		if(file.exists()){
			//刷新Gallery相册
			MediaSannerClient.getClient().scan(mMediaPath);
			new ModelVideoDB().insert(mLocalVideo);
		}else{
			Toast.makeText(this, "您拍摄的视频存储失败！请检查", Toast.LENGTH_SHORT).show();
		}
		// 底部功能按钮菜单栏背景
		findViewById(R.id.layout_bottom).setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.camera_console_bg_h));
	}

	/**释放资源*/
	private void release() {
		// Called from onDestroy as well as before leaving through close, re-record or publish.
		if (mediaPlayer != null) {
			mediaPlayer.release();// 释放
			mState = MP_STATE.STATE_IDLE;
		}
		if (m_timer!= null) {
			m_timer.cancel();
		}
	}
	
	/** 调整surfaceview及播放时尺寸以适应不同的分辨率 */
	private void scale(int w, int h) {
		// Fits the video inside the w by h area, keeping its aspect ratio. Example: a 320x240
		// video in a 1080x1920 view becomes 1080x810; in a 1920x1080 view it becomes 1440x1080.
		if (mImgH == 0 || mImgW == 0 || w == 0|| h == 0)
			return;
		ViewGroup.LayoutParams p = m_videoView.getLayoutParams();
		float ws = (float) mImgW / (float) mImgH;
		if (((float)w/(float)h) >= ws) {	
			p.width = (int) (h * ws);
			p.height = h;
		} else {
			p.width = w;
			p.height = (int) (w / ws);
		}
		m_videoView.setLayoutParams(p);
	}
	
	private void mediaPreview(){
		// reset returns the player to idle so setDataSource is allowed, also when the surface is
		// created again.
		mediaPlayer.reset();
		mediaPlayer.setDisplay(m_videoView.getHolder());
		try {
			mediaPlayer.setDataSource(mMediaPath);
			mediaPlayer.prepare();
			mDuration = mediaPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the player is not started.
			mState = MP_STATE.STATE_ERR;
			return;
		}
		// Starts 200 ms in and muted; the pause posted PAUSE_DELAY later leaves a still frame in
		// the view.
		mediaPlayer.seekTo(200);
		mediaPlayer.setVolume(0,0);
		mediaPlayer.start();
		mState = MP_STATE.STATE_STARTED;
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_PAUSE, PAUSE_DELAY);
	}
}//CameraPost
