/*
 * Full-screen video player screen that plays one item passed in the launch intent through a
 * MediaPlayer drawn on a PlayerSurfaceView. Each time the view reports its surface created, the
 * player is reset and prepared asynchronously; the prepared callback then seeks to any saved
 * position and starts playback. Playback state lives in mState and is changed only on the UI
 * thread by clicks, lifecycle methods and MediaPlayer callbacks. A 500 ms Timer and the Handler
 * share the control-bar fields to refresh the elapsed time and hide the bar automatically. Errors
 * and completion both end the activity through finishAct.
 */
package com.bravatro.weibo.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.widget.GravitySeekBar;
import com.bravatro.weibo.widget.PlayerSurfaceView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerFullAct extends Activity implements View.OnClickListener {

	public enum STATE {
		STATE_IDLE, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_COMPLETED, STATE_ERR
	}
	/**
	 * Handler message code that reapplies the current scale mode; codes 100 and 101 are used as
	 * literals below.
	 */
	final int MSG_WHAT_SCALE = 10000;
	/**
	 * Number of counted refreshes the control bar stays up without user input; the count rises
	 * once per 101 message.
	 */
	final int CONTROLBAR_VISI_TIMER_MAX = 6;

	PlayerSurfaceView m_videoView;
	MediaPlayer mediaPlayer;
	ViewGroup m_layoutRoot;
	View m_layoutTopView;

	STATE mState = STATE.STATE_IDLE;
	/**
	 * Scale mode passed to scale(): 1 keeps the video's own pixel size, 2 fits it inside the
	 * screen keeping its aspect ratio, 3 stretches it to the whole screen.
	 */
	int mScale = 2;// 1为原始大小, 2充满原始比例,3全屏
	/**
	 * Video size in pixels, zero until the player reports it; scale() does nothing while either is
	 * zero.
	 */
	int mImgW = 0, mImgH = 0;
	/**
	 * Position in ms saved by onPause and restored by the prepared callback after the player is
	 * prepared again.
	 */
	int mPrevPlayPos = 0;
	boolean mSeekable = true;
	/**
	 * Set once the activity is closing so the error listener shows no messages during teardown.
	 */
	boolean mFinishOP = false;
	int videoRotation = -1;


	PlayItemInfo mNewPlayItemInfo;
	MediaLiver mLiver;

	TextView mViewPlayTime, m_tViewStatus;
	GravitySeekBar m_SeekBar;
	ImageView m_buttonPlay;
	ImageView mVideoBgImageView;

	boolean m_bContrlbarVisible;
	int mCurrentControlbarLayout = -1;

	Handler m_handler = new MyHandler();
	Timer m_timer;
	// Counts timer ticks without user operations; the control bar hides
	// once it exceeds CONTROLBAR_VISI_TIMER_MAX while playing.
	int mContrlbarVisiCount = 0;
	String mMediaTitle;

	static long PROBE_NET_LAST_TIME = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Change to full screen display
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.playerfull_os);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setScreenOnWhilePlaying(true);

		mediaPlayer.setOnPreparedListener(new MyPreparedListener());
		mediaPlayer.setOnCompletionListener(new MycompletionListener());
		mediaPlayer
				.setOnBufferingUpdateListener(new MyBufferingUpdateListener());
		mediaPlayer.setOnInfoListener(new MyInfoListener());
		mediaPlayer.setOnErrorListener(new MyErrListener());
		mediaPlayer
				.setOnVideoSizeChangedListener(new MyVideoSizeChangeListener());

		MyEnvironment.callListener = new MyCallListener();

		m_videoView = (PlayerSurfaceView) findViewById(R.id.player_videofull);
		m_videoView.setViewChangeListener(new VideoViewChangeListener());
		m_videoView.setOnClickListener(this);

		m_layoutRoot = (ViewGroup) findViewById(R.id.layout_screen);
		m_layoutRoot.setOnClickListener(this);

		// set up control bar
		initControlbar(R.layout.controlbar_bottom);

		// Read the item to play from the intent
		final Intent intent = this.getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// The intent is expected to carry a serializable PlayItemInfo under this key; without
			// extras the item stays null and onCreated prepares nothing.
			mNewPlayItemInfo = (PlayItemInfo) extras
					.getSerializable("PlayItemInfo");
			Logger.d("playing url=" + mNewPlayItemInfo.getUrl());
			mMediaTitle = mNewPlayItemInfo.getTitle();
			// Titles longer than 11 characters are cut to their first 10 plus an ellipsis, e.g. 15
			// characters become 10 + "..."; a title of exactly 11 is kept.
			if (mMediaTitle != null && mMediaTitle.length() > 11)
				mMediaTitle = mMediaTitle.substring(0, 10) + "...";
		}

	}

	/*
	 * set up controlbar
	 */
	private void initControlbar(int layout) {
		// Re-inflating is skipped when the requested layout is already shown, so repeated
		// size-change callbacks do not rebuild the bar.
		if (layout != mCurrentControlbarLayout) {
			mCurrentControlbarLayout = layout;

			// The old bar is removed first so only one view with this id exists under the root
			// before views are looked up again.
			View controlBar = findViewById(R.id.layout_contrlbar);
			if (controlBar != null) {
				m_layoutRoot.removeView(controlBar);
			}

			controlBar = LayoutInflater.from(PlayerFullAct.this).inflate(layout,
					null);
			m_layoutRoot.addView(controlBar);

			// Each bar layout has its own widgets, so every view field and listener is bound again
			// after each inflation.
			m_SeekBar = (GravitySeekBar) findViewById(R.id.controlbar_seek);
			m_SeekBar
					.setOnGravitySeekBarChangeListener(new PlayProgressChangeListenter());

			// Creates a fresh volume listener bound to the volume bar in the layout just inflated.
			new VolumeChangeListener().init();

			mViewPlayTime = (TextView) findViewById(R.id.controlbar_playtime);
			m_tViewStatus = (TextView) findViewById(R.id.controlbar_status);
			m_layoutTopView = findViewById(R.id.layout_top);

			View bottom = findViewById(R.id.layout_bottom);
			bottom.setOnClickListener(this);

			mVideoBgImageView = (ImageView) findViewById(R.id.player_videoback);

			m_buttonPlay = (ImageView) findViewById(R.id.cotrolbar_play);

			m_buttonPlay.setOnClickListener(this);

			return;
		}
		return;
	}

	@Override
	protected void onPause() {
		if (m_timer != null)
			m_timer.cancel();

		// The position is saved only when playback really began and a video size is known;
		// onPrepared seeks back to it after the surface is recreated.
		if ((mState == STATE.STATE_STARTED || mState == STATE.STATE_PAUSED)
				&& mImgW > 0) {
			mPrevPlayPos = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
			mState = STATE.STATE_PAUSED;
		}
		// Message 100 with arg2 2 switches the button to the play icon and shows the paused
		// status.
		m_handler.obtainMessage(100, 13, 2).sendToTarget();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A cancelled Timer cannot be reused, so onPause cancels it and each resume creates a new
		// one.
		m_timer = new Timer();
		m_timer.scheduleAtFixedRate(new PlayerTimerTask(), 500, 500);// 延迟500ms,循环间隔500ms

		displayControlbar(true);
	}

	@Override
	protected void onDestroy() {
		// mFinishOP stops the error listener from showing messages for errors raised during
		// release.
		mState = STATE.STATE_IDLE;
		mFinishOP = true;

		Thread t = new Thread() {
			public void run() {
				// release the player off the UI thread; its state is
				// unknown here
				mediaPlayer.release();
				mediaPlayer = null;
				if (mLiver != null)
					mLiver.close();
				mLiver = null;
			}
		};
		t.start();
		// Clears the shared call hook so incoming-call events no longer reach this destroyed
		// activity.
		MyEnvironment.callListener = null;

		super.onDestroy();
	}

	/*
	 * Triggered when view is touched
	 * 
	 */
	public void onClick(View v) {
		// Any click restarts the auto-hide countdown.
		mContrlbarVisiCount = 0;
		switch (v.getId()) {
		case R.id.layout_screen:
		case R.id.player_videofull:
			// A tap hides the bar only while playing; when paused, stopped or not yet started it
			// always shows the bar.
			if (m_bContrlbarVisible && mState == STATE.STATE_STARTED)
				displayControlbar(false);
			else
				displayControlbar(true);

			break;
		case R.id.cotrolbar_play:
			if (mState == STATE.STATE_STARTED) {
				// Pausing is allowed only when the player reports a positive duration.
				if (mediaPlayer.getDuration() > 0) {
					mediaPlayer.pause();
					mState = STATE.STATE_PAUSED;
					m_handler.obtainMessage(100, 13, 2)
							.sendToTarget();
				}
			} else if (mState == STATE.STATE_PAUSED) {
				mediaPlayer.start();
				mState = STATE.STATE_STARTED;
				m_handler.obtainMessage(100, 13, 1).sendToTarget();
			}
			break;
		}
	}

	/**
	 * Orientation changes are handled here rather than by recreating the activity, so the video
	 * size must be recomputed by hand.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Updates the video window size later than Configuration changes
		m_handler.sendEmptyMessageDelayed(MSG_WHAT_SCALE, 1000);
	}

	/**
	 * Showing or hiding also resets the countdown and sends message 101 at once, so the time text
	 * updates without waiting for the next timer tick.
	 */
	synchronized private void displayControlbar(boolean bdisplay) {
		final View controlbar = findViewById(R.id.layout_contrlbar);
		controlbar.setVisibility(bdisplay ? View.VISIBLE : View.INVISIBLE); // control
																			// bar
		mContrlbarVisiCount = 0;
		m_bContrlbarVisible = bdisplay;

		m_handler.sendEmptyMessage(101);
	}

	/*
	 * set title and cache rate
	 */
	private void setStatus(String status) {
		if (mMediaTitle != null) {
			if (status == null)
				status = mMediaTitle;
			else
				status = mMediaTitle + "  " + status;
		}
		if (status != null) {
			m_tViewStatus.setText(status);
			if (m_layoutTopView.getVisibility() == View.INVISIBLE)
				m_layoutTopView.setVisibility(View.VISIBLE);
		} else {
			m_layoutTopView.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * scale 1：original size, 2：enlarged to the original aspect ratio,
	 * 3：full-screen
	 */
	private void scale(int scale) {
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final int nScreenW = display.getWidth();
		final int nScreenH = display.getHeight();

		// Exits before any division while the video size is still unknown.
		if (mImgH == 0 || mImgW == 0)
			return;

		final android.content.res.Configuration conf = getResources()
				.getConfiguration();

		// Outside landscape only original size or aspect fit are used
		int nScale = 1;
		// Stretch mode 3 is applied only in landscape; otherwise modes 2 and 3 both fall back to
		// aspect fit.
		if (conf.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			nScale = scale;
		} else {
			if (scale == 2 || scale == 3)
				nScale = 2;
			else
				nScale = 1;
		}

		final ViewGroup.LayoutParams lp = m_videoView.getLayoutParams();

		float imgScale = mImgW / (float) mImgH;
		if (nScale == 3) {
			lp.width = nScreenW;
			lp.height = nScreenH;
		} else if (nScale == 2) {
			// Aspect fit: on a 1280x720 landscape screen a 640x480 video (1.33) is narrower than
			// the screen (1.78), so it gets 960x720; on a 720x1280 portrait screen it gets
			// 720x540.
			float screenScale = nScreenW / (float) nScreenH;
			if (screenScale >= imgScale) {
				lp.width = (int) (nScreenH * imgScale);
				lp.height = nScreenH;
			} else {
				lp.width = nScreenW;
				lp.height = (int) (nScreenW / imgScale);
			}
		} else if (nScale == 1) {
			lp.width = mImgW;
			lp.height = mImgH;
		}

		m_videoView.setLayoutParams(lp);
		// The requested mode is stored, not the effective one, so a later rotation to landscape
		// can apply stretch again.
		mScale = scale;
	}

	private void finishAct() {
		// Marks the activity as closing before finish so later player errors stay silent.
		mFinishOP = true;
		this.finish();
	}

	/**
	 * Runs on the UI thread and serves three messages: 100 updates the play button and status, 101
	 * refreshes time, progress and the auto-hide count, and MSG_WHAT_SCALE reapplies the scale.
	 */
	private class MyHandler extends Handler {
		/**
		 * Makes the first refresh after playback moves past zero hide the bar once.
		 */
		boolean first = true;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// arg2 1 means playing and 2 means paused; arg1 is not read.
				if (msg.arg2 == 1) {
					m_buttonPlay.setImageResource(R.drawable.pause_ico);
					setStatus(null);// clear
				} else if (msg.arg2 == 2) {
					m_buttonPlay.setImageResource(R.drawable.play_ico_m);
					setStatus("播放暂停");
				}
				break;
			case MSG_WHAT_SCALE:
				scale(mScale);
				break;
			case 101:
				if (m_bContrlbarVisible
						&& (mState == STATE.STATE_PAUSED || mState == STATE.STATE_STARTED)) {
					int nCurrent = mediaPlayer.getCurrentPosition();
					int nDuration = mediaPlayer.getDuration() / 1000;// s
					// At position zero the count is pinned so that after the increment it equals
					// the maximum (6) and never exceeds it, keeping the bar up until playback
					// moves.
					if (nCurrent == 0)
						mContrlbarVisiCount = CONTROLBAR_VISI_TIMER_MAX - 1;
					else {
						// The first refresh with a nonzero position sets the count to 6, so the
						// increment makes it 7 and the bar hides right away if playing.
						if (first) {
							mContrlbarVisiCount = CONTROLBAR_VISI_TIMER_MAX;
							first = false;
						}
					}
					// seconds
					nCurrent /= 1000;

					// After a reset the immediate refresh gives 1 and each 500 ms tick adds one,
					// so the bar hides on the sixth tick, about 3 seconds later.
					mContrlbarVisiCount += 1;
					if (mContrlbarVisiCount > CONTROLBAR_VISI_TIMER_MAX
							&& mState == STATE.STATE_STARTED) {
						displayControlbar(false);
					}

					// Shows elapsed over total as minutes:seconds, e.g. 125 s and 3600 s give
					// 02:05 /60:00.
					mViewPlayTime
							.setText(Html
									.fromHtml(String
											.format("<font color=white>%1$02d:%2$02d</font> /%3$02d:%4$02d",
													nCurrent / 60,
													nCurrent % 60,
													nDuration / 60,
													nDuration % 60)));
					// Skips the progress update when the duration is under a second, avoiding
					// division by zero.
					if (nDuration > 0)
						m_SeekBar.setProgress((int) (nCurrent * 100f / nDuration));
				}
				break;
			}
		}
	};

	/**
	 * Runs on the Timer thread and only posts message 101, so all view changes stay on the UI
	 * thread; nothing is posted while the bar is hidden.
	 */
	public class PlayerTimerTask extends TimerTask {
		@Override
		public void run() {
			if (m_bContrlbarVisible) {
				m_handler.sendEmptyMessage(101);
			}
		}
	}

	/*
	 * Seek bar listener; the progress itself is updated by the timer
	 * messages, so it is not set here while playing
	 */
	private class PlayProgressChangeListenter implements
			GravitySeekBar.OnGravitySeekBarChangeListener {

		public void onProgressChanged(GravitySeekBar seekBar, int progress,
				boolean fromUser) {

		}

		public void onStartTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount = 0;

		}

		public void onStopTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount = 0;
			// Operation can only be performed under play or pause
			if (mSeekable
					&& (mState == STATE.STATE_STARTED || mState == STATE.STATE_PAUSED)
					&& mediaPlayer.getDuration() > 0) {
				// Progress is a percentage of the duration, e.g. 200000 ms at 25 seeks to 50000
				// ms.
				mediaPlayer.seekTo(mediaPlayer.getDuration()
						* seekBar.getProgress() / 100);
			} else {
				// When seeking is not possible the bar is put back to zero.
				seekBar.setProgress(0);
			}

		}

	}

	/*
	 * control bar SeekBar volume components to monitor and operate
	 */
	private class VolumeChangeListener implements
			GravitySeekBar.OnGravitySeekBarChangeListener {
		/**
		 * Volume is shown on a 0 to 100 bar and mapped to the music stream's own range.
		 */
		AudioManager audioManager;
		int max = 0;

		public void init() {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null)
				return;
			max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// With no audio service or a zero maximum the bar is left unbound, which also avoids
			// dividing by zero.
			if (max == 0)
				return;

			GravitySeekBar sb = (GravitySeekBar) findViewById(R.id.volume_seek);
			sb.setOnGravitySeekBarChangeListener(this);
			// E.g. a maximum of 15 and a current volume of 9 give 60 on the bar.
			sb.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max);
		}

		public void onProgressChanged(GravitySeekBar seekBar, int progress,
				boolean fromUser) {

		}

		public void onStartTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount = 0;

		}

		public void onStopTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount = 0;

			if (audioManager != null) {
				// Maps back with integer division: 60 on the bar with a maximum of 15 sets volume
				// 9; the flags value 0 asks for no system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max
						* seekBar.getProgress() / 100, 0);
			}
		}

	}

	private class MyBufferingUpdateListener implements
			MediaPlayer.OnBufferingUpdateListener {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Once buffering reaches 100 the buffering text is replaced by the paused status or
			// cleared.
			if (percent >= 100) {
				if (mState == STATE.STATE_PAUSED)
					setStatus("播放暂停");
				else
					setStatus(null);
			} else
				setStatus("缓冲 " + percent + "%");
		}
	}

	private class MyPreparedListener implements MediaPlayer.OnPreparedListener {
		public synchronized void onPrepared(MediaPlayer mp) {
			mState = STATE.STATE_PREPARED;
			mImgW = mediaPlayer.getVideoWidth();
			mImgH = mediaPlayer.getVideoHeight();

			if (mImgW != 0 && mImgH != 0) {
				// Sets the surface buffer to the video's pixel size.
				if (m_videoView != null)
					m_videoView.getHolder().setFixedSize(mImgW, mImgH);
			}
			// Restores the position saved by onPause; skipped when the stream was reported as not
			// seekable.
			if (mPrevPlayPos > 0 && mSeekable)
				mediaPlayer.seekTo(mPrevPlayPos);
			setStatus(null);

			// prepared ok, hide the background image
			mVideoBgImageView.setVisibility(View.INVISIBLE);
			mediaPlayer.start();

			mState = STATE.STATE_STARTED;
			m_handler.obtainMessage(100, 13, 1).sendToTarget();
		}
	}

	private class MyVideoSizeChangeListener implements
			MediaPlayer.OnVideoSizeChangedListener {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mImgH = height;
			mImgW = width;

			// The orientation logic is skipped when the height is 144 or the width is 176; scale()
			// still runs below.
			if (mImgH != 144 && mImgW != 176) {
				// The "Rotate" extra picks both the requested screen orientation and which side of
				// the screen the control bar layout sits on.
				int rotation = getIntent().getIntExtra("Rotate", 0);
				switch (rotation) {
				// Without rotation the screen simply follows the video's shape.
				case 0:
					if (mImgH > mImgW) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					break;
				case 90:
					// The width is greater than the height
					if (mImgW > mImgH) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						// Reverse orientations are used only when MyEnvironment.API_LEVEL is above
						// 8; otherwise the plain orientation is requested.
						setRequestedOrientation(MyEnvironment.API_LEVEL > 8 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
								: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					initControlbar(R.layout.controlbar_right);
					break;
				case 180:
					// The width is greater than the height
					if (mImgW > mImgH) {
						setRequestedOrientation(MyEnvironment.API_LEVEL > 8 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
								: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(MyEnvironment.API_LEVEL > 8 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
								: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					initControlbar(R.layout.controlbar_top);
					break;
				case 270:
					// The width is greater than the height
					if (mImgW > mImgH) {
						setRequestedOrientation(MyEnvironment.API_LEVEL > 8 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
								: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					initControlbar(R.layout.controlbar_left);
					break;
				}
			}

			// Resizes the view for the new video size using the stored mode.
			scale(mScale);
		}
	}

	private class MycompletionListener implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			mState = STATE.STATE_COMPLETED;
			finishAct();
		}
	}

	private class VideoViewChangeListener implements OnViewChangeListener {
		public void onChange(int w, int h, int oldw, int oldh) {

		}

		/**
		 * Runs each time the surface is created, including after the activity returns from the
		 * background.
		 */
		public void onCreated() {
			// Nothing is prepared once onDestroy has nulled the player or the activity is
			// finishing.
			if (mediaPlayer == null || isFinishing())
				return;

			setStatus("加载中...");
			// Each surface creation resets the player and prepares the item again; exceptions show
			// an error message and finish the activity.
			mState = STATE.STATE_IDLE;
			// reset() returns the player to idle from any state so a new data source can be set.
			mediaPlayer.reset();
			mediaPlayer.setDisplay(m_videoView.getHolder());
			try {
				if (mNewPlayItemInfo != null) {
					// Handle m3u8 streaming media
					if (MyEnvironment.API_LEVEL < 11
							&& mNewPlayItemInfo.getUrl().indexOf(".m3u8?") != -1) {
						if (mLiver == null)
							mLiver = new MediaLiver();
						mLiver.mediaStart(mNewPlayItemInfo.getUrl(), MyEnvironment.APP_TMP_PATH);
						mediaPlayer
								.setDataSource("rtsp://127.0.0.1:10030/melrato.sdp/");
					} else
						mediaPlayer.setDataSource(mNewPlayItemInfo.getUrl());
					// Preparation finishes in MyPreparedListener, which starts playback.
					mediaPlayer.prepareAsync();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(PlayerFullAct.this, "播放出错",
						Toast.LENGTH_LONG).show();
				mState = STATE.STATE_ERR;
				finishAct();
			}
		}

	}

	private class MyInfoListener implements MediaPlayer.OnInfoListener {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Marks the stream as not seekable, which disables seek-bar seeks and the position
			// restore.
			if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
				mSeekable = false;
			}

			// Returning false leaves the info event unhandled.
			return false;
		}

	}

	private class MyErrListener implements MediaPlayer.OnErrorListener {
		public boolean onError(MediaPlayer mp, int arg1, int arg2) {
			// Diagnostic messages are only shown while the activity is not already closing; in
			// every case the state becomes error and the activity finishes.
			if (!mFinishOP) {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("播放出错:");
				if (mNewPlayItemInfo != null
						&& Helper.isNetFile(mNewPlayItemInfo.getUrl())) {
					// Network files get a toast for no connection or a WAP connection; otherwise a
					// connectivity probe runs in the background instead of a toast.
					if (!NetManager.checkNetWork()) {
						sBuilder.append("检查一下 您的网络吧!");
						Toast.makeText(PlayerFullAct.this, sBuilder.toString(),
								Toast.LENGTH_LONG).show();
					} else if (NetManager.isWapNet()) {
						sBuilder.append("可能为当前wap网络不支持或格式解析错误!");
						Toast.makeText(PlayerFullAct.this, sBuilder.toString(),
								Toast.LENGTH_LONG).show();
					} else {
						// The timestamp is static, so across all player instances at most one
						// probe starts per 3 minutes (180000 ms).
						if (System.currentTimeMillis() - PROBE_NET_LAST_TIME > 60 * 1000 * 3) {//3分钟
							new ProbeNetThread(arg1, arg2).start();
							PROBE_NET_LAST_TIME = System.currentTimeMillis();
						}
					}
				}
			}

			mState = STATE.STATE_ERR;
			finishAct();
			// Returning false makes MediaPlayer also call the completion listener.
			return false;
		}
	}

	private class MyCallListener implements CallListener {

		public void onReceive(Context context, Intent intent) {
			// An incoming-call event closes the activity while MediaLiver is active; otherwise it
			// only pauses a playing video.
			if (mLiver != null)
				finishAct();
			else {
				if (mState == STATE.STATE_STARTED) {
					mediaPlayer.pause();
					mState = STATE.STATE_PAUSED;
					m_handler.obtainMessage(100, 13, 2)
							.sendToTarget();
				}
			}
		}

	}

	/**
	 * Runs off the UI thread because DNS lookups and socket connects block.
	 */
	private class ProbeNetThread extends Thread {
		int arg1, arg2;

		public ProbeNetThread(int arg1, int arg2) {
			this.arg1 = arg1;
			this.arg2 = arg2;
		}

		/**
		 * Resolves two hosts, connects to each with a 10-second timeout, and logs their addresses,
		 * connect results and elapsed ms together with the error codes and the item URL; any
		 * failure skips the log and only prints the stack trace.
		 */
		public void run() {
			StringBuilder sBuilder = new StringBuilder();
			try {
				long bt = System.currentTimeMillis();
				InetAddress addrServer = InetAddress
						.getByName("service.videoapp.example");
				Socket ts = new Socket();
				ts.connect(
						new InetSocketAddress(addrServer.getHostAddress(),
								8080), 10 * 1000);
				sBuilder.append("service.videoapp.example").append(" ip=")
						.append(addrServer.getHostAddress()).append(",connected=")
						.append(ts.isConnected()).append(",time=")
						.append(System.currentTimeMillis() - bt);
				ts.close();

				bt = System.currentTimeMillis();
				addrServer = InetAddress
						.getByName("download.videoapp.example");
				ts = new Socket();
				ts.connect(
						new InetSocketAddress(addrServer.getHostAddress(),
								80), 10 * 1000);
				sBuilder.append("\n").append("download.videoapp.example").append(" ip=")
						.append(addrServer.getHostAddress()).append(",connected=")
						.append(ts.isConnected()).append(",time=")
						.append(System.currentTimeMillis() - bt);
				ts.close();

				// Both error codes from onError are appended so the log ties the probe result to
				// the failure that triggered it.
				sBuilder.append("\n,err=").append(arg1).append(",").append(arg2)
						.append("\n").append(mNewPlayItemInfo.getUrl());
				Logger.e(sBuilder.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
