/*
 * Records a video from the device camera and hands the file on to a posting screen, falling back
 * to a local-camera screen when recording fails. Startup is indirect: onCreate only prepares the
 * surface, surfaceCreated posts MSG_WHAT_CAMERA_INIT to CameraHandler, and that message opens
 * camera 0 through switchCamera. The record button toggles startRecord, which tries encoder pairs
 * from CameraHelper until MediaRecorder prepares, and stopRecord, which checks the output and
 * opens CameraPostAct. A Timer posts MSG_WHAT_TIMER each second to update the elapsed time.
 * mCamera, mRecorder, mCapturing and mParamIndex are shared by all of these and freed in release
 * on pause.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.CameraParamExt;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.widget.ZoomSurfaceView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraAct extends Activity implements OnClickListener {

	/**
	 * Message codes handled by CameraHandler: the per-second record tick, camera opening after the
	 * surface exists, and an autofocus request.
	 */
	static final int MSG_WHAT_TIMER = 100;
	static final int MSG_WHAT_CAMERA_INIT = 101;
	static final int MSG_WHAT_FOCUS = 102;

	/**
	 * Row in mCameraHelper.RecordEncoders (video and audio encoder pair); startRecord moves it
	 * forward past pairs that fail to prepare, and it is reset whenever the camera or the HD mode
	 * changes.
	 */
	int mParamIndex = 0;

	/**
	 * mCapturing is true only between a successful recorder start and stopRecord; mBlanking is
	 * true while the black cover view is shown.
	 */
	boolean mCapturing,mBlanking;
	/**
	 * mBlankTabTime holds the time of the last single tap on the screen while blanked, used to
	 * detect a double tap within 1000 ms.
	 */
	long mRecordStartTime,mBlankTabTime;
	String mRecordPath;
	Camera mCamera;
	CameraHelper mCameraHelper;
	MediaRecorder mRecorder;
	ZoomSurfaceView mSurfaceView;
	TextView mRecordTime;
	ImageButton mRecordButtonView;
	SlidingDrawer mDrawer;
	Timer mTimer;
	int mZoomValue;
	int mNumCamera, mCurCamera, mEffectIndex;
	CameraParamExt mCameraParamExt;

	/**
	 * Preference "5001" defaults to 1, so HD is on until a value is saved; onPause writes it back
	 * only for camera 0.
	 */
	boolean mHD = Prefers.getPrefers().getValue("5001", 1) == 1;
	boolean mUploadNow = false;
	Letter mLetterCamera; // 私信界面录的视频
	/**
	 * Stays -1 unless startRecord registers an immediate upload.
	 */
	int mTransferId = -1; // 上传id
	ViewOrientionListener mOrientionListener;
	CameraHandler mHandler = new CameraHandler();
	/**
	 * Static, so the help state carries over between instances of this activity.
	 */
	static boolean HelpVisible = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.camera);

		mLetterCamera = (Letter) CacheService.get("LetterCamera", false);
		mCameraHelper = new CameraHelper();
		// mCurCamera is still 0 at this point, so the back camera's default row is chosen.
		mParamIndex = mCameraHelper.resetParamIndex(mHD,mCurCamera); // 恢复默认值

		mSurfaceView = (ZoomSurfaceView) findViewById(R.id.camera_surface);
		// The camera is not opened here; surfaceCreated triggers it, so the preview always has a
		// surface to attach to.
		mSurfaceView.getHolder().addCallback(new LocalSurfaceHolderCallback());
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		loadControls();
		// Created once and reused: prepareRecorder resets it before each attempt, and release
		// nulls it.
		mRecorder = new MediaRecorder();
		if(mLetterCamera != null)
			Toast.makeText(this, "您接下来拍摄的视频，发布后\n会出现在对方的私信列表中", Toast.LENGTH_LONG).show();
		mOrientionListener = new ViewOrientionListener(this, 0);
		mOrientionListener.enable();
	}

	@Override
	protected void onPause() {
		// A pause that is not already part of finishing stops any recording (which may itself open
		// the next screen) and finishes, so this activity never resumes with a released camera.
		if(!isFinishing()){
			if(mCapturing)
				stopRecord();
			finish();
		}
		// Runs for every pause, freeing the recorder, camera, timer and orientation listener.
		release();
		if(mCurCamera == 0){
			Prefers.getPrefers().setValue("5001", mHD ? 1 : 0); //只保存后置的
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_record:
			if (mCamera == null)
				return;
			if (!mCapturing) {
				mRecordButtonView.setImageResource(R.drawable.camera_donging);
				AsyncRLogger.getLogger().put(1,
						CacheService.User_Id + "," + Build.MODEL);
				startRecord();
			} else if (Math.abs(System.currentTimeMillis() - mRecordStartTime) > 2000) { //太短的也不能停
				mRecordButtonView.setImageResource(R.drawable.camera_preview);
				stopRecord();
			}
			break;
		case R.id.camera_switch:
			if (mNumCamera > 1) {
				// Toggles between camera ids 0 and 1 only.
				int newc = mCurCamera > 0 ? 0 : 1;
				mParamIndex = mCameraHelper.resetParamIndex(mHD,newc); // 切换相机恢复默认值
				mEffectIndex = 0;
				switchCamera(newc);
			}
			break;
		case R.id.layout_videos:
			finish();
			startActivity(new Intent(this, ModelVideoAct.class));
			break;
		case R.id.layout_close:
			finish();
			break;
		case R.id.layout_help:
			HelpVisible = true;
			checkHelpView(true);
			break;
		case R.id.layout_black:
			mBlanking = true;
			findViewById(R.id.layout_right).setVisibility(View.INVISIBLE);
			findViewById(R.id.layout_surface).setVisibility(View.INVISIBLE);
			findViewById(R.id.view_blank).setVisibility(View.VISIBLE);
			Toast.makeText(this, "双击可退出黑屏...", Toast.LENGTH_SHORT).show();
			break;
		case R.id.layout_screen: // 退出黑屏
			// While the effect drawer is open, a screen tap only closes it.
			if(mDrawer.isOpened()){
				mDrawer.animateClose();
				break;
			}
			if(!mBlanking)
				break;
			// Taps at t and t+800 ms leave blank mode; taps at t and t+1200 ms only record the
			// second tap time.
			if(System.currentTimeMillis() - mBlankTabTime < 1000){ //双击退出
				mBlanking = false;
				findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_surface).setVisibility(View.VISIBLE);
				findViewById(R.id.view_blank).setVisibility(View.GONE);
			}
			else
				mBlankTabTime = System.currentTimeMillis();
			break;
		case R.id.img_help:
			findViewById(R.id.img_help).setVisibility(View.GONE);
			HelpVisible = false;
			break;
		case R.id.layout_hd:
			mHD = !mHD;
			reDrawHDMeta();
			Toast.makeText(this, mHD ? "已切换为高清拍摄模式" : "已切换为普清拍摄模式", Toast.LENGTH_SHORT).show();
			mParamIndex = mCameraHelper.resetParamIndex(mHD,mCurCamera); // 切换的时候也恢复
			// Reopens the same camera so parameters for the new HD row take effect.
			switchCamera(mCurCamera);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCapturing) {
				// Back while recording behaves like the record button, so it stops only after the
				// 2 s minimum and is swallowed otherwise.
				onClick(mRecordButtonView);
				return true;
			}
			if(HelpVisible){
				findViewById(R.id.img_help).setVisibility(View.GONE);
				HelpVisible = false;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadControls() {
		// right tool
		LinearLayout r = (LinearLayout) findViewById(R.id.layout_right);
		// Inflates the right-hand tool bar with the theme context from MyEnvironment.
		LayoutInflater li = LayoutInflater.from(MyEnvironment.getThemeContext());
		li.inflate(R.layout.camera_right, r);

		mDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		mRecordButtonView = (ImageButton) findViewById(R.id.camera_record);
		mRecordTime = (TextView) findViewById(R.id.camera_record_time);
		mRecordButtonView.setOnClickListener(this);
		int[] clicks = { R.id.layout_close, R.id.layout_hd,
				R.id.layout_videos, R.id.layout_help,R.id.layout_black,
				R.id.layout_screen, R.id.camera_switch,R.id.img_help };
		for (int id : clicks) {
			findViewById(id).setOnClickListener(this);
		}

		reDrawHDMeta();

		mNumCamera = mCameraHelper.getNumberOfCamers();
		if (mNumCamera > 1) // 前置后置
			findViewById(R.id.camera_switch).setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById(R.id.camera_net);
		if (NetManager.checkNetWork()) {
			String nt = NetManager.getTelNetWrokType();
			tv.setText(nt);
			// Preference "100" decides immediate upload: 1 forces it, 2 disables it, any other
			// value enables it only when the network type is "wifi".
			int mark = Prefers.getPrefers().getValue("100", 0);
			if (mark == 1) {
				mUploadNow = true;
			} else if (mark == 2) {
				mUploadNow = false;
			} else if(nt.equals("wifi"))
				mUploadNow = true;
			// Videos recorded for a private letter are never uploaded while recording.
			if(mLetterCamera != null) mUploadNow = false; //私信不同步上传
		} else
			tv.setText("离线");
	}

	private void checkHelpView(boolean force){
		// On the automatic path, help shows only if "5002" was never saved; it is saved whenever
		// help is shown, so the automatic help appears once.
		if(!force && HelpVisible){ //打开就显示，只显示一次
			HelpVisible = !Prefers.getPrefers().exist("5002");
		}
		if(HelpVisible ||force){
			ImageView imgHelp = (ImageView) findViewById(R.id.img_help);
			imgHelp.setVisibility(View.VISIBLE);
			// mCameraParamExt is null until a camera has been opened, which selects the plain help
			// image.
			imgHelp.setImageResource((mCameraParamExt != null && mCameraParamExt.mSupportdZoom)
					? R.drawable.help_camera_zoom : R.drawable.help_camera);
			Prefers.getPrefers().setValue("5002", 1);
		}
	}

	private void reDrawHDMeta(){
		((TextView) findViewById(R.id.camera_txt_hd)).setText(mHD ? "高清"
				: "普清");
		((ImageView) findViewById(R.id.camera_hd))
				.setImageResource(mHD ? R.drawable.camera_hd
						: R.drawable.camera_ld);
	}

	private class LocalSurfaceHolderCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mHandler.sendEmptyMessage(MSG_WHAT_CAMERA_INIT);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

	}

	// 按视频宽高比设置预览区域的左边距
	private void initSurfaceDimension(int vw, int vh) {
		// ScreenH less 60 dip is the room along the preview's width; ScreenW is its height.
		int vhh = MyEnvironment.ScreenH
				- AppHelper.dip2px(60.0F);
		float eff = (float) vhh / MyEnvironment.ScreenW;
		// The video aspect is clamped to at least 1.35, so a 640x480 (1.33) video is laid out as
		// 1.35.
		float effv = (float) vw / vh;
		int min = 135;
		if(effv < min / 100.f) effv = min / 100.f; // video宽高比最小1.35
		int svw = MyEnvironment.ScreenH
				- AppHelper.dip2px(60.0F);
		int svh;
		// Example: ScreenH 800, ScreenW 480, 60 dip = 90 px gives vhh 710 and eff 1.479 > 1.35, so
		// svh = 480 and svw = 648, and the surface gets a left padding of 62.
		if (eff > effv) {
			svh = MyEnvironment.ScreenW;
			svw = (int) (svh * effv);
		} else
			svh = (int) (svw / effv);

		View v = findViewById(R.id.layout_surface);
		if(svw < vhh)
			v.setPadding(vhh - svw,0,0,0);
		else
			v.setPadding(0,0,0,0);
	}

	// 开始拍摄
	private void startRecord() {
		if (mCamera == null || mCapturing) return;
		// Under 10 MiB free only shows a warning; recording still proceeds.
		if(Helper.getAvailableExternalMemorySize() < 10485760){
			Toast.makeText(this, "SD卡存储空间不足！",Toast.LENGTH_SHORT).show();
		}

		boolean success = true;
		mDrawer.setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_close).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_hd).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_videos).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_help).setVisibility(View.GONE);
		findViewById(R.id.layout_black).setVisibility(View.VISIBLE);
		if (mNumCamera > 1)
			findViewById(R.id.camera_switch).setVisibility(View.INVISIBLE);
		mRecordTime.setText("00:00");
		mRecordTime.setVisibility(View.VISIBLE);

		try {
			// An out-of-range row falls back to row 1.
			if(mParamIndex >= mCameraHelper.RecordEncoders.length || mParamIndex < 0)
				mParamIndex = 1;
			// 依次尝试编码参数，直到有一组能准备成功
			for (; mParamIndex < mCameraHelper.RecordEncoders.length;++mParamIndex) {
				// When no pair prepares, success stays false from the last attempt; start is still
				// called and any exception is caught below.
				success = prepareRecorder(mCameraHelper.RecordEncoders[mParamIndex][0],mCameraHelper.RecordEncoders[mParamIndex][1]);
				if(success) break;
			}
			mRecorder.start();
		} catch (Exception e) {
			Logger.e(getCameraInfo("startRecord"));
			Logger.e(e);
			success = false;
		}
		if (!success) {
			// Failure path: the recorder is reset, the camera is locked back for this process, and
			// the user is sent to the local-camera screen.
			mRecorder.reset();
			mCameraHelper.cameralock(mCamera);
			toLocalCamera();
		} else {// 成功
			mCapturing = true;
			mRecordStartTime = System.currentTimeMillis();
			mTimer = new Timer();
			// The timer runs off the UI thread, so it only posts a message and CameraHandler
			// updates the views; the first tick comes after 1 s.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(mCapturing)
						mHandler.sendEmptyMessage(MSG_WHAT_TIMER);
				}
			}, 1000, 1000);
			if (mUploadNow) {
				TransferService ts = TransferService.getService();
				PublishObject po = new PublishObject();
				po.mFileType = PublishObject.FILE_TYPE_RECORDING;
				po.mStorePath = mRecordPath;
				// The transfer is registered at start so the upload can run while recording;
				// stopRecord later reports the end with recordOver.
				mTransferId = ts.addTransfer(po);
			}
		}
	}

	// 停止拍摄
	private void stopRecord() {
		if (mCamera == null || !mCapturing) return;
		// Cancelled first so no tick arrives while the state below changes.
		if (mTimer != null)	mTimer.cancel();
		boolean stopFailed = false;
		try {
			mRecorder.stop();
			mRecorder.reset();
		} catch (Exception e) {
			stopFailed = true;
			e.printStackTrace();
			Logger.e("stop record err:" + e.getMessage());
		}
		// Takes the camera back from MediaRecorder after stop or a failed stop.
		mCameraHelper.cameralock(mCamera);
		// Whole seconds, truncated: 1999 ms gives 1.
		long span = (System.currentTimeMillis() - mRecordStartTime) / 1000;
		mRecordStartTime = 0;
		mCapturing = false;
		File f = new File(mRecordPath);

		// Failure if stop threw, or if more than 1 s was recorded yet the file is under 30720
		// bytes (for example 5 s and 20 KB); recordings of 0 or 1 s skip the size check.
		if (stopFailed || (span > 1 && f.length() < 30 * 1024)) {
			Logger.e(getCameraInfo("StopRecord"));
			Toast.makeText(this, "本次录制失败,建议您使用手机自带拍摄功能一样可分享！",Toast.LENGTH_LONG).show();
			mDrawer.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_close).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_hd).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_videos).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_help).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_black).setVisibility(View.GONE);
			if (mNumCamera > 1)
				findViewById(R.id.camera_switch).setVisibility(View.VISIBLE);
			mRecordTime.setVisibility(View.INVISIBLE);
			toLocalCamera();
		} else {
			Intent it = new Intent(this, CameraPostAct.class);
			if (mUploadNow) {
				TransferService ts = TransferService.getService();
				ts.recordOver(mTransferId);
				it.putExtra("TransferID", mTransferId);
			}
			it.putExtra("VideoPath", mRecordPath);
			// The posting screen receives the file path and, for immediate uploads, the transfer
			// id.
			finish();
			startActivity(it);
		}

	}

	private boolean prepareRecorder(int vcode, int acode) {
		boolean success = true;
		try {
			// Resetting first returns the recorder to its initial state after a failed earlier
			// attempt.
			mRecorder.reset();
			mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
			// MediaRecorder requires the camera to be unlocked before setCamera.
			mCameraHelper.cameraUnlock(mCamera);
			mRecorder.setCamera(mCamera);

			// MediaRecorder needs this order: sources, then output format, then size and encoders,
			// then output file, then prepare.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setVideoSize(mCameraHelper.getVideoW(),mCameraHelper.getVideoH());
			mCameraHelper.setRecorderExtParam(mRecorder,mHD);

			mRecorder.setVideoEncoder(vcode);
			mRecorder.setAudioEncoder(acode);

			{
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				// Name is PATH_CAMERA + APP_NAME + MMDD_HHMMSS.3gp, with the month shifted because
				// Calendar.MONTH starts at 0; 5 March 14:07:09 gives "0305_140709.3gp".
				mRecordPath =
					String.format(MyEnvironment.PATH_CAMERA + SkinDef.APP_NAME
						+ "%1$02d%2$02d_%3$02d%4$02d%5$02d"+".3gp",
						(c.get(Calendar.MONTH) + 1),
						c.get(Calendar.DATE),
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND)
						);
			}

			mRecorder.setOutputFile(mRecordPath);
			// The rotation hint comes from the device orientation and the current camera id.
			mCameraHelper.setRecorderOrientationHint(mRecorder,mOrientionListener.getOrientation(),mCurCamera);
			mRecorder.prepare();
		} catch (Exception e) {
			success = false;
			// Logged once per failed encoder pair, with the row being tried.
			Logger.e("prepareRecorder code:" + vcode + "," + acode + " index=" + mParamIndex);
			Logger.e(e.getMessage());
		}
		return success;
	}

	private String getCameraInfo(String tag) {
		RecordProfile rp = RecordProfile.getRecordProfile(mCurCamera);
		StringBuilder sb = new StringBuilder(tag);
		sb.append("  ").append(rp.toString());
		sb.append(",camera=").append(mCurCamera);
		sb.append(",w=").append(mCameraHelper.getVideoW());
		sb.append(",h=").append(mCameraHelper.getVideoH());
		sb.append(",index=").append(mParamIndex);
		// The logged encoders are from row 0, whatever row is in use.
		sb.append(",video=").append(mCameraHelper.RecordEncoders[0][0]);
		sb.append(",audio=").append(mCameraHelper.RecordEncoders[0][1]);
		sb.append(",hd=").append(mHD);
		sb.append(",480p=");
		sb.append(rp.hasProfile(CamcorderProfile.QUALITY_480P));
		sb.append(",cif=");
		sb.append(rp.hasProfile(CamcorderProfile.QUALITY_CIF));
		sb.append(",fileFormat=").append(rp.fileFormat);
		return sb.toString();
	}

	private void toLocalCamera() {
		finish();
		startActivity(new Intent(this, CameraLocalConfirmAct.class));
	}

	/**
	 * Nulling mCamera here makes later startRecord, stopRecord and record taps do nothing.
	 */
	private void release() {
		if(mOrientionListener != null)
			mOrientionListener.disable();
		if (mTimer != null)
			mTimer.cancel();
		if (mRecorder != null) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	// 设置滤镜选項
	private void initEffectOptions(Camera.Parameters para) {
		List<String> effects = para.getSupportedColorEffects();
		// The effect drawer appears only when the camera reports more than one color effect.
		if (effects != null && effects.size() > 1) {
			mDrawer.setVisibility(View.VISIBLE);
			HashSet<String> set = new HashSet<String>();
			set.addAll(effects);

			int[] effct = mCameraHelper.EffectDrawables;
			String[] efname = mCameraHelper.Effects;
			LinearLayout op = (LinearLayout) findViewById(R.id.layout_effect_options);
			op.removeAllViews();
			int padding = MyEnvironment.PxDip10 * 3 / 10;
			EffectOptionClickListener listener = new EffectOptionClickListener();
			for (int i = 0, len = effct.length; i < len; ++i) {
				ImageView img = new ImageView(this);
				img.setPadding(padding, padding, padding, padding);
				img.setImageResource(effct[i]);
				// The tag is the index into EffectDrawables and Effects that
				// EffectOptionClickListener reads back.
				img.setTag(i);
				img.setOnClickListener(listener);
				op.addView(img);
				if (mEffectIndex == i)
					img.setBackgroundResource(R.drawable.filter_sel);
				// Every option is added and unsupported ones are hidden, so the child index always
				// equals the effect index used by getChildAt(mEffectIndex).
				if (!set.contains(efname[i]))
					img.setVisibility(View.GONE);
			}
			if(set.size() < 7){ // effects太少时，修改布局
				Drawable drawable = getResources().getDrawable(R.drawable.filter_none);
				int imgw = drawable.getIntrinsicWidth(); //图片宽度
				View handle = findViewById(R.id.handle);
				AppHelper.measureView(handle);
				// Example: 4 effects, padding 9, image width 60, handle 40 gives 4*78+40+10 = 362
				// px, used only if below two thirds of ScreenH minus the status bar.
				int totalw = set.size() * (padding * 2 + imgw) + handle.getMeasuredWidth() + 10;
				if(totalw < (MyEnvironment.ScreenH - MyEnvironment.StatusBarHeight) * 2 / 3){
					ViewGroup.LayoutParams params = mDrawer.getLayoutParams();
					params.width = totalw;
					mDrawer.setLayoutParams(params);
				}
			}

			mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
						@Override
						public void onDrawerOpened() {
							mDrawer.setBackgroundResource(R.drawable.bg_player);
							findViewById(R.id.handle).setBackgroundDrawable(null);
							AppHelper.RoateImage(R.drawable.drag, 180,
									(ImageView) findViewById(R.id.effect_drag));
							// Pinch zoom is off while the drawer is open and back on when it
							// closes.
							mSurfaceView.setZoomEnable(false);
						}

					});

			mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
						@Override
						public void onDrawerClosed() {
							mDrawer.setBackgroundColor(getResources().getColor(R.color.transparent));
							findViewById(R.id.handle).setBackgroundResource(R.drawable.bg_player);
							ImageView iv = (ImageView) findViewById(R.id.effect_drag);
							iv.setImageBitmap(null);
							iv.setImageResource(R.drawable.drag);
							mSurfaceView.setZoomEnable(true);
						}

					});
		} else
			mDrawer.setVisibility(View.GONE);
	}

	private class EffectOptionClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int p = (Integer) v.getTag();
			// Tapping the current effect does nothing; otherwise the highlight moves, the name
			// updates and the effect is applied to the camera at once.
			if (p != mEffectIndex) {
				ImageView img = (ImageView) v;
				LinearLayout op = (LinearLayout) findViewById(R.id.layout_effect_options);
				((ImageView) op.getChildAt(mEffectIndex)).setBackgroundDrawable(null);
				img.setBackgroundResource(R.drawable.filter_sel);
				mEffectIndex = p;
				((TextView)findViewById(R.id.effect_name)).setText(mCameraHelper.EffectName[mEffectIndex]);
				mCameraHelper.setCamParameter(mCamera,mEffectIndex);
			}
		}
	}

	private class CameraHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_TIMER: {
				long span = (System.currentTimeMillis() - mRecordStartTime) / 1000;
				if (span > 0) {
					// Shown as mm:ss, so 125 s gives "02:05"; the button image alternates each
					// second.
					mRecordTime.setText(String.format("%1$02d:%2$02d",span / 60, span % 60));
					mRecordButtonView.setImageResource(span % 2 == 1 ? R.drawable.camera_preview : R.drawable.camera_donging);
				}
				// The limit is Const.DURATION_MAX_NORMAL minutes; the stop goes through onClick
				// and is skipped while blanked.
				if (span > Const.DURATION_MAX_NORMAL * 60) { // 超过时长限制
					if(mCapturing && mRecordStartTime > 0 && !mBlanking){
						onClick(mRecordButtonView);
						Toast.makeText(CameraAct.this,"录制超过时长限制,自动转入待发布流程!", Toast.LENGTH_SHORT).show();
					}
				}
				// In blank mode the phone vibrates for 100 ms every 30 seconds of recording.
				if(mBlanking && span % 30 == 0 && span > 0){
					Vibrator vi = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					if (vi != null)
						vi.vibrate(100);
				}
				break;
			}
			case MSG_WHAT_CAMERA_INIT:
				// Every surface creation opens camera 0.
				switchCamera(0);
				checkHelpView(false);
				break;
			case MSG_WHAT_FOCUS:
				if (mCamera != null)
					mCamera.autoFocus(null);// 自动对焦
				break;
			}
		}
	}

	private class ZoomChangeListenter implements ZoomSurfaceView.ZoomListener {
		@Override
		public void zoomChanged(int s) {
			if (mCamera==null || mCapturing)
				return;
			// Zoom moves in steps of 10 within 0..100 and is ignored while recording.
			int n = mZoomValue;
			if (s > 0)
				n += 10;
			else
				n -= 10;
			if (n < 0)
				n = 0;
			else if (n > 100)
				n = 100;
			if (n != mZoomValue) {
				mZoomValue = n;
				mCameraParamExt.setZoomValue(mCamera, mZoomValue);
			}
		}

	}

	private void switchCamera (int current) {

		// Skips opening a camera once the activity is finishing.
		if (isFinishing()) // on destroy...
			return;
		// A fresh object per switch, so the zoom flag checked below describes the newly opened
		// camera.
		mCameraParamExt = new CameraParamExt();

		try {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			if (current == 0)
				mCamera = Camera.open();
			else {
				// 通过反射打开指定编号的相机
				Method method = Camera.class.getMethod("open", int.class);
				mCamera = (Camera) method.invoke(null, current);
			}
			initEffectOptions(mCamera.getParameters());

			mCameraHelper.setCamParameter(mCamera,mEffectIndex);
			initSurfaceDimension(mCameraHelper.getVideoW(),mCameraHelper.getVideoH());
			mCameraParamExt.setParams(mCamera.getParameters());
			mCameraHelper.setCameraDisplayOrientation(current, mCamera, this);
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.startPreview();
			// mCurCamera changes only after the preview has started.
			mCurCamera = current;
		} catch (Exception e) {
			// On any failure the camera is released and the user is sent to the local-camera
			// screen.
			if(mCamera != null) mCamera.release();
			mCamera = null;
			Logger.e(getCameraInfo("switchCamera"));
			Logger.e(e);
			e.printStackTrace();
			toLocalCamera();
		}

		if (Logger.isDebug())
			Logger.d(getCameraInfo("switchCamera"));
		if (mCameraParamExt.mSupportdZoom)
			mSurfaceView.setZoomListener(new ZoomChangeListenter());
	}

	//录制发微博相关
	public static void resetCameraSessionVar(){
		// Clears the cached "CameraTopic" value.
		CacheService.set("CameraTopic", null);
	}
}
