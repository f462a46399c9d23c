/*
 * Shows a non-cancelable progress dialog for one of two background jobs: downloading missing
 * background-music files, or clipping and audio-mixing a video described by an EffectStorage. The
 * worker threads publish their state through the shared fields doingDes, doingComplete and
 * doingOK. ProgressHandler reads those fields and polls the active HttpClientManager or
 * FilterExecutor to draw the percentage. Once completion is marked, the next message dismisses the
 * dialog and reports type, success, cancellation and mEventView to CameraEffectAct. The cancel
 * button sets mCanceld, which both threads check, and stops whichever worker object exists.
 */
package com.bravatro.weibo.video;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravatro.FilterExecutor;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.HttpClientManager;
import com.bravatro.weibo.common.MediaHelper;
import com.bravatro.weibo.config.MyEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AlertDlgEffectProgress implements View.OnClickListener {
	final String music_download_prefix = "http://download.app.example/video/";
	AlertDialog dlg;
	Button cancel;
	TextView txtProgressDes, txtProgressValue;
	ProgressBar mProgressBar;
	Handler mHandler = new ProgressHandler();
	CameraEffectAct mCameraEffectAct;
	FilterExecutor mFilterExecutor;
	HttpClientManager mHttpClientManager;
	/**
	 * Written by the worker threads and read on the handler's thread; doingComplete switches the
	 * handler from progress refresh to completion reporting.
	 */
	boolean doingComplete, doingOK;
	String doingDes;
	String[] musicFiles;
	int mType;
	int mCancelCount, mEventView;
	/**
	 * Volatile because the UI thread sets it while a worker thread loops on it.
	 */
	volatile boolean mCanceld;
	public static final int TYPE_LOAD_MUSIC = 0;
	public static final int TYPE_DO_EFFECT = 1;
	View.OnClickListener mListenerCancel;

	public AlertDlgEffectProgress(CameraEffectAct cameraMusicAct) {
		super();
		mCameraEffectAct = cameraMusicAct;
		// The dialog is shown before setContentView, and the views are then looked up from its
		// window rather than from an inflated layout.
		dlg = new AlertDialog.Builder(cameraMusicAct).create();
		dlg.setCancelable(false);
		dlg.show();
		Window win = dlg.getWindow();
		win.setContentView(R.layout.alert_dlg_effect_progress);
		cancel = (Button) win.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		txtProgressDes = (TextView) win.findViewById(R.id.progress_des);
		txtProgressValue = (TextView) win.findViewById(R.id.progress_value);
		mProgressBar = (ProgressBar) win.findViewById(R.id.progress_bar);
	}

	public void executeLoad(String[] _musicFiles) {
		mType = TYPE_LOAD_MUSIC;
		txtProgressDes.setText("正在下载音乐资源...");
		musicFiles = _musicFiles;
		// LoadMusicThread posts no message itself; the dialog refreshes only when something posts
		// to the handler returned by getHandler.
		new LoadMusicThread().start();
	}

	public void executeEffectAction(EffectStorage effect, int evenView) {
		mType = TYPE_DO_EFFECT;
		mEventView = evenView;
		txtProgressDes.setText("正在处理...");
		new DoEffectThread(effect).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			if(mListenerCancel != null) {
				mListenerCancel.onClick(v);
			}
			mCanceld = true;
			if (mHttpClientManager != null)
				mHttpClientManager.requestStop();
			if (mFilterExecutor != null)
				mFilterExecutor.cancel();
			// Each press repeats the cancel requests. The fifth press (count greater than 4)
			// dismisses the dialog even if the worker has not finished.
			mCancelCount++;
			break;
		}
		if (mCancelCount > 4) {
			dlg.dismiss();
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	private class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// After completion the dialog is dismissed and CameraEffectAct is notified each time a
			// message is handled. Before that, only the bar for the current mType is refreshed,
			// and only once its worker object exists.
			if (doingComplete) {
				dlg.dismiss();
				mCameraEffectAct.notifyProcessComplete(mType, doingOK,
						mCanceld, mEventView);
			} else {
				if (mType == TYPE_DO_EFFECT) {
					txtProgressDes.setText(doingDes);
					if (mFilterExecutor!=null) {
						int progress = mFilterExecutor.progress();
						mProgressBar.setProgress(progress);
						txtProgressValue.setText(String.valueOf(progress) + "%");
					}
				} else if (mType == TYPE_LOAD_MUSIC && mHttpClientManager != null) {
					txtProgressDes.setText(doingDes);
					int progress = mHttpClientManager.getProgress();
					mProgressBar.setProgress(progress);
					txtProgressValue.setText(String.valueOf(progress) + "%");
				}
			}
		}
	}

	private class DoEffectThread extends Thread {
		EffectStorage effectStorage;

		public DoEffectThread(EffectStorage storage) {
			effectStorage = storage;
		}

		@Override
		public void run() {
			int ret = 0;
			int scaleSound = 0;
			int scaleMusic = 0;
			int sound_begins[] = new int[0];
			String[] soundPath = new String[0];
			String musicPath = "";
			if (effectStorage.isEffectMusicChanged()) {
				EffectAction action = effectStorage.getEffectMusic();
				musicPath = action.mixpath;
				scaleMusic = action.scale;
			}
			// The sound offsets are integer-divided by 1000, so 2500 becomes 2. scaleSound ends up
			// holding the last sound's scale.
			List<EffectAction> lsSound = effectStorage.getEffectSound();
			int i = 0;
			if (lsSound.size() > 0) {
				soundPath = new String[lsSound.size()];
				sound_begins = new int[lsSound.size()];
				for (EffectAction action : lsSound) {
					scaleSound = action.scale;
					sound_begins[i] = action.begin / 1000;
					soundPath[i] = action.mixpath;
					i++;
				}
			}
			if (effectStorage.isClipChanged()) {
				doingDes = "正在剪辑...";
				EffectAction action = effectStorage.getEffectClip();
				MediaHelper mh = new MediaHelper();
				String videoClipPath = CameraEffectAct.workDir + SkinDef.APP_NAME + Helper.getFileNameTimeStamp() + "_clip" + effectStorage.getVideoSuffix();
				boolean clipped = mh.mediaClip(effectStorage.getOriVideo(),
						videoClipPath, action.begin, action.end);

				// If clipping fails, the original video path is used as the clip path so later
				// steps still have a source.
				effectStorage.setVideoClipPath(clipped ? videoClipPath : effectStorage.getOriVideo());
			}

			// Mixing runs only when a music or sound scale is non-zero. Otherwise ret stays 0 and
			// the job counts as successful with no audio output.
			if (scaleSound != 0 || scaleMusic != 0) {
				if (!mCanceld) {
					mFilterExecutor = new FilterExecutor();
					String destPath = CameraEffectAct.workDir + "effect_"
							+ Helper.getFileNameTimeStamp() + effectStorage.getVideoSuffix();
					doingDes = "正在混合声音...";
					// The input is the effect-music path when scaleMusic is 0, and the clip path
					// otherwise. The output goes to the music path when there are no sound
					// effects, and to the sound path when there are.
					int code = mFilterExecutor.apply_all_audio(
							scaleMusic == 0 ? effectStorage.getEffectMusicPath()
									: effectStorage.getVideoClipPath(),// 无背景音乐的专辑不需要video_clip路径
							destPath, scaleSound, soundPath,
							sound_begins, musicPath, scaleMusic, true);
					ret = code;
					if (code == 0 && !mCanceld && scaleSound==0) {
						effectStorage.setVideoMusicPath(destPath);
					}
					if (code == 0 && !mCanceld && scaleSound!=0) {
						effectStorage.setVideoSoundPath(destPath);
					}
				}
			}
			// completeEffect is skipped when cancelled, but doingOK still follows ret alone, so a
			// cancelled run with ret 0 reports success together with mCanceld true.
			if (ret == 0 && !mCanceld) {
				// 完成
				effectStorage.completeEffect();
			}
			if (ret == 0) {
				doingOK = true;
			}
			doingComplete = true;
			mHandler.sendEmptyMessage(203);
		}
	}

	private class LoadMusicThread extends Thread {
		@Override
		public void run() {
			mHttpClientManager = new HttpClientManager();
			File musicDir = new File(MyEnvironment.PATH_OTHER + "music/");
			// The first two entries of musicFiles are not downloaded. Names that resolve outside
			// the music directory are skipped.
			for (int i = 2, len = musicFiles.length; i < len && !mCanceld; ++i) {
				String filePath = MyEnvironment.PATH_OTHER + "music/"
						+ musicFiles[i];
				File music = new File(filePath);
				if (!isInsideDir(musicDir, music)) {
					continue;
				}
				if (!music.exists()) {
					String tmpPath = filePath + ".tmp";
					doingDes = "下载背景音乐" + musicFiles[i] + "...";
					// Each file is downloaded to a ".tmp" path and renamed only after success, so
					// an interrupted download never appears under the final name. doingOK becomes
					// true if any single download succeeds.
					if (mHttpClientManager.downloadUrl(music_download_prefix
							+ musicFiles[i], tmpPath, false)) {
						File amr_tmp = new File(tmpPath);
						amr_tmp.renameTo(music);
						doingOK = true;
					}
				}
			}
			doingComplete = true;
			// 清除其他冗余文件
			File directory = new File(CameraEffectAct.DirMusic);
			File[] childs = directory.listFiles();
			// Cleanup runs only when the directory holds more entries than the count of
			// downloadable names. It deletes every child whose name does not occur in the
			// ";"-joined list of musicFiles.
			if (childs != null
					&& childs.length > musicFiles.length - 2) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0, len = musicFiles.length; i < len; ++i) {
					sb.append(musicFiles[i]).append(";");
				}
				for (int i = 0, len = childs.length; i < len; ++i) {
					if (sb.indexOf(childs[i].getName()) == -1) {
						childs[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Compares canonical paths so "..", "." and symlinks are resolved first. The separator suffix
	 * keeps a sibling such as "music2" from matching "music"; an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
