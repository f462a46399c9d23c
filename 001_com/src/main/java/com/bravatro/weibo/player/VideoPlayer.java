/*
 * Plays a video with Android's MediaPlayer on a surface view, driving a seek bar and an optional
 * clip-region view. Preparation runs when the view reports that its surface was created, or when
 * setMediaPlay switches the path. The first successful prepare starts playback and can mute and
 * pause after 500 ms. A Timer thread ticks every 500 ms and, while playing, posts a message to
 * VideoPlayHandler, which updates the seek bar, the clip view and the time label. mState guards
 * most MediaPlayer calls, and release cancels the timer, frees the player and drops pending
 * messages.
 */
package com.bravatro.weibo.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravatro.weibo.widget.PlayerSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
		OnViewChangeListener, VideocutView.CutProgressChangeListener {
	/**
	 * 延时暂停 单位：ms
	 */
	final int PAUSE_DELAY = 500;
	/**
	 * MSG_WHAT_PAUSE ends the muted first play; MSG_WHAT_TIMER refreshes progress.
	 */
	final int MSG_WHAT_PAUSE = 0;
	final int MSG_WHAT_TIMER = 1; // 定时刷新播放进度

	/** 视频路径 **/
	String mVideoPath;
	/** 初始视频路径，用于判断是否启用剪辑区 **/
	String mVideoInitPath;
	PlayerSurfaceView mVideoView;
	MediaPlayer mediaPlayer;
	/** 定时器 **/
	Timer mTimer;
	VideocutView mVideocutView;
	/** 播放进度 **/
	SeekBar mSeekBar;
	/** 当前播放的时间进度 **/
	TextView mProgressTimeView;
	/** 剪辑区间时间 **/
	TextView mCutTimeView;
	/**
	 * mEnableClipView is true only while a cut view is set and the initial path is loaded.
	 */
	boolean mPauseDelay, mEnableClipView;
	Runnable mTimerRunnable;
	Runnable mPlayTimerRunnable;
	/** 播放时长 **/
	int mDuration;
	/**
	 * The largest view size scale has seen, reused once the layout params have shrunk the view.
	 */
	int mVideoViewOriW, mVideoViewOriH; // 原始大小
	public static enum State {
		IDLE, PREPARED, STARTED, PAUSED, COMPLETED, ERR, RELEASED
	}

	State mState = State.IDLE;
	VideoPlayHandler mVideoPlayHandler;
	/**
	 * Only the first successful prepare starts playback and reads the duration.
	 */
	boolean mFirstPrepared = true;

	/**
	 * @param view
	 *            播放器
	 * @param seekBar
	 *            进度条
	 * @param videoPath
	 *            播放路径
	 * @param pauseDelay
	 *            首次播放后是否静音并延时暂停
	 */
	public VideoPlayer(PlayerSurfaceView view, SeekBar seekBar, String videoPath, boolean pauseDelay) {
		mVideoView = view;
		mSeekBar = seekBar;
		mVideoPath = videoPath;
		mVideoInitPath = mVideoPath;
		mPauseDelay = pauseDelay;
		// The no-argument Handler binds to the constructing thread's Looper, so timer ticks are
		// handled there and not on the Timer thread.
		mVideoPlayHandler = new VideoPlayHandler();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mVideoView.setViewChangeListener(this);
		mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListenter());
		mTimer = new Timer();
		// The first tick comes after 500 ms, then one every 500 ms on the Timer's own thread.
		mTimer.scheduleAtFixedRate(new VideoPlayTask(), PAUSE_DELAY, PAUSE_DELAY);
	}

	public void setVideoCut(VideocutView videocutView, TextView progressTimeView, TextView cutTimeView) {
		mVideocutView = videocutView;
		mProgressTimeView = progressTimeView;
		mCutTimeView = cutTimeView;
		mVideocutView.setProgressChangeListener(this);
		mEnableClipView = true;
	}

	public void setTimmerRunnable(Runnable timerRunnable, Runnable playTimerRunnable) {
		mTimerRunnable = timerRunnable;
		mPlayTimerRunnable = playTimerRunnable;
	}

	public void setMediaPlay(String videoPath) {
		if (videoPath == null || videoPath.equals(mVideoPath))
			return;
		mVideoPath = videoPath;
		doMediaPrepare();
		// The clip region comes back only when the initial path is reloaded and a cut view was
		// set.
		if (mVideoInitPath.equals(videoPath)) {
			mEnableClipView = mVideocutView != null;
		} else {
			mEnableClipView = false;
		}
	}

	public void start() {
		// In STARTED, IDLE, ERR or RELEASED this does nothing.
		if (mState == State.PREPARED || mState == State.COMPLETED || mState == State.PAUSED) {
			if (mVideocutView != null && mEnableClipView) {
				// Jumps to the clip's left bound: a 90000 ms video with its left bound at 20 seeks
				// to 18000 ms.
				int dest = mDuration * mVideocutView.getLeftBoundProgress() / 100;
				mediaPlayer.seekTo(dest);
			}
			mediaPlayer.start();
			mState = State.STARTED;
			if (mVideocutView != null)
				mVideocutView.setPlaying(true);
		}

	}

	public void seekTo(int msec) {
		if (mState == State.PREPARED || mState == State.COMPLETED || mState == State.PAUSED
				|| mState == State.STARTED) {
			mediaPlayer.seekTo(msec);
		}
	}

	public void pause() {
		if (mState == State.STARTED) {
			mediaPlayer.pause();
			mState = State.PAUSED;
			if (mVideocutView != null)
				mVideocutView.setPlaying(false);
		}
	}

	public void setVolume(boolean mute) {
		if (mState == State.ERR)
			return;
		if (mute)
			mediaPlayer.setVolume(0, 0);
		else
			mediaPlayer.setVolume(1, 1);
	}

	/**
	 * 释放资源 资源释放后需要重新初始化方能使用
	 */
	public void release() {
		if (mTimer != null)
			mTimer.cancel();
		mediaPlayer.release();
		mState = State.RELEASED;
		// Removing pending messages keeps a delayed pause or tick from reaching the released
		// player.
		mVideoPlayHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 获取当前播放时间
	 * 
	 * @see MediaPlayer#getCurrentPosition()
	 */
	public int getCurrentPosition() {
		if (mState == State.ERR)
			return 0;
		return mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * 获取播放的状态
	 */
	public State getState() {
		return mState;
	}

	public boolean isPlaying() {
		return mState == State.STARTED;
	}

	@Override
	protected void finalize() throws Throwable {
		// The timer is also cancelled here in case release was never called.
		if (mTimer != null)
			mTimer.cancel();
		super.finalize();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mState = State.COMPLETED;
		// One more tick lets the handler show 100 at completion, because the timer posts only
		// while STARTED.
		mVideoPlayHandler.sendEmptyMessage(MSG_WHAT_TIMER);
		if (mVideocutView != null)
			mVideocutView.setPlaying(false);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		scale();
	}

	@Override
	public void onChange(int w, int h, int oldw, int oldh) {

	}

	@Override
	public void onCreated() {
		doMediaPrepare();

	}

	private void doMediaPrepare() {
		// Reset returns the player to idle, so setDataSource is accepted again after a path
		// switch.
		mediaPlayer.reset();
		mediaPlayer.setDisplay(mVideoView.getHolder());
		try {
			mediaPlayer.setDataSource(mVideoPath);
			// Prepare blocks until the player is ready; any exception leaves ERR and skips the
			// autostart.
			mediaPlayer.prepare();
			mState = State.PREPARED;
		} catch (Exception e) {
			e.printStackTrace();
			mState = State.ERR;
			return;
		}
		if (mFirstPrepared) {
			mFirstPrepared = false;
			mediaPlayer.start();
			mState = State.STARTED;
			// The duration is read only on this first prepare; every other method reuses
			// mDuration.
			mDuration = mediaPlayer.getDuration();
			if (mVideocutView != null) {
				onChangeRegion(0, 100);
			}
			if (mPauseDelay) {
				mediaPlayer.setVolume(0, 0);
				// Plays muted, then the handler restores the volume and pauses after 500 ms, so
				// the first frame shows.
				mVideoPlayHandler.sendEmptyMessageDelayed(MSG_WHAT_PAUSE, PAUSE_DELAY);
			}
		}
	}

	@Override
	public synchronized void onChangePlayProgress(float progress, boolean confirm) {
		// Progress is capped at the right bound of the cut view.
		if (progress >= mVideocutView.getRightBoundProgress()) {
			progress = mVideocutView.getRightBoundProgress();
		}
		float nCurrent = mDuration * progress / 100;
		if (confirm && mState == State.STARTED) {
			mediaPlayer.seekTo((int) nCurrent);
		}
		// At 90000 ms and progress 50, nCurrent is 45000, which shows as "00:45".
		mProgressTimeView.setText(String.format("%02d:%02d", (int) (nCurrent / 60000), (int) ((nCurrent / 1000) % 60)));
	}

	@Override
	public void onChangeRegion(float leftProgress, float rightProgress) {
		// Dividing by 100000 turns milliseconds times percent into seconds: at 90000 ms a left
		// bound of 20 gives 18 s, shown as "00:18".
		float leftTime = mDuration * leftProgress / 100000;
		float rightTime = mDuration * rightProgress / 100000;
		mCutTimeView.setText(String.format("%02d:%02d-%02d:%02d / %02d:%02d", (int) (leftTime / 60), (int) leftTime % 60,
				(int) (rightTime / 60), (int) rightTime % 60, mDuration / 60000, (mDuration / 1000) % 60));
	}

	public void scale() {
		int h = mediaPlayer.getVideoHeight();
		int w = mediaPlayer.getVideoWidth();
		int viewW = mVideoView.getWidth();
		int viewH = mVideoView.getHeight();
		// Reuses the remembered size once the view has shrunk, so repeated calls do not keep
		// shrinking it.
		if (viewW >= mVideoViewOriW && viewH >= mVideoViewOriH) {
			mVideoViewOriW = viewW;
			mVideoViewOriH = viewH;
		} else {
			viewW = mVideoViewOriW;
			viewH = mVideoViewOriH;
		}
		// Returns early before the video size or the view size is known, which avoids dividing by
		// zero.
		if (h == 0 || w == 0 || viewW == 0 || viewH == 0)
			return;
		ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
		float viewScale = (float) viewW / viewH;
		float videoScale = (float) w / h;
		// Fits the video inside the view: in a 1080x1920 view a 1280x720 video (1.78) is wider, so
		// it gets width 1080 and height 607.
		if (viewScale >= videoScale) {
			lp.width = (int) (videoScale * viewH);
			lp.height = viewH;
		} else {
			lp.width = viewW;
			lp.height = (int) (viewW / videoScale);
		}
		mVideoView.setLayoutParams(lp);
	}

	private class VideoPlayHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_PAUSE:
				// Restores the volume muted by the first prepare before pausing.
				mediaPlayer.setVolume(1, 1);
				pause();
				break;
			case MSG_WHAT_TIMER:
				int nCurrent = getCurrentPosition();
				if (mDuration > 0) {
					// The percentage is truncated: 44999 of 90000 ms gives 49.
					float progress = (int) (nCurrent * 100f / mDuration);
					// 播放完成时进度直接置为100
					if (mState == State.COMPLETED) {
						progress = 100;
					}
					if (mVideocutView != null && mEnableClipView) {
						onChangePlayProgress(progress, false);
						mVideocutView.setProgress(progress);
						// Reaching the right bound of the clip pauses playback.
						if (mVideocutView.getRightBoundProgress() <= progress) {
							pause();
						}
					}
					if (mSeekBar != null) {
						mSeekBar.setProgress((int) progress);
					}
				}
				// Runs on the handler's thread, while mTimerRunnable runs on the Timer thread.
				if (mPlayTimerRunnable != null) {
					mPlayTimerRunnable.run();
				}
				break;
			default:
				break;
			}
		}

	}

	public class VideoPlayTask extends TimerTask {

		@Override
		public void run() {
			// 播放状态下刷新播放进度
			if (mState == State.STARTED) {
				mVideoPlayHandler.sendEmptyMessage(MSG_WHAT_TIMER);
			}
			if (mTimerRunnable != null) {
				mTimerRunnable.run();
			}
		}

	}

	private class SeekBarChangeListenter implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Without an active player or a known duration, the bar snaps back to 0.
			if ((mState != State.STARTED && mState != State.PAUSED) || mDuration <= 0) {
				seekBar.setProgress(0);
				return;
			}
			int progress = seekBar.getProgress();
			if (mEnableClipView) {
				// With bounds 20 and 80, a drag to 90 becomes 80, and a 90000 ms video seeks to
				// 72000 ms.
				if (progress >= mVideocutView.getRightBoundProgress()) {
					progress = mVideocutView.getRightBoundProgress();
				} else if (progress < mVideocutView.getLeftBoundProgress()) {
					progress = mVideocutView.getLeftBoundProgress();
				}
			}
			mediaPlayer.seekTo(mDuration * progress / 100);
		}

	}

}
