/*
 * Lets the user edit a recorded video before publishing it, with three tabs: trim, background
 * music and voice-over recording. onCreate takes the video model and an optional list adapter from
 * CacheService, wraps the video path in an EffectStorage and ties a VideoPlayer to the surface,
 * seek bar and cut view. Leaving a tab, pressing play, listen or submit, or switching tabs first
 * calls collectEffectAction, which copies the current tab's settings into EffectStorage. When the
 * storage reports changes, doEffect starts a progress dialog, and notifyProcessComplete decides
 * what happens after the work ends. On submit, a newly produced file is copied to the camera
 * directory, stored in the database and passed to PublishAct through CacheService.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.PublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.player.VideoPlayer;
import com.bravatro.weibo.player.VideocutView;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.widget.AlertDlg;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.PlayerSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CameraEffectAct extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Request code for the audio picker opened by the local-music option; onActivityResult acts
	 * only on results with this code.
	 */
	private final int REQUEST_CODE_AUDIO = 101;

	VideoPlayer mVideoPlayer;
	VideocutView mVideocutView;
	TextView mActNotice, mTitleView;
	SeekBar mPlaySeek;

	MediaRecorder mRecorder;
	EffectStorage mEffectStorage;
	EffectAction mEffectSound;
	/**
	 * Wall-clock time when the current voice recording started; stopRecord uses it to drop short
	 * takes, and it is set to 0 when starting the recorder fails.
	 */
	long mSoundStart;
	String mVideoPath, mMusicPath;
	/**
	 * Guards the submit branch: it is set before the processing or submit work starts and cleared
	 * again in the same click.
	 */
	boolean mSubmiting;

	// 从相机记录页跳转进来，并传入详情Adapter的内容
	ModelVideo mLocalVideo;
	ListBaseAdapter<ModelVideo> mPrevAdapter;
	/**
	 * -1 means there is no transfer task; otherwise it is cancelled or forwarded to PublishAct.
	 */
	int mTransferId;// 进行中的任务ID
	// 当前的耗时任务/Handler
	Handler mUsingHandler;

	/**
	 * Scratch directory for voice recordings, created by checkDir(true) in onCreate and emptied by
	 * checkDir(false) in onDestroy, so anything to keep must be copied out first.
	 */
	public static final String workDir = MyEnvironment.PATH_OTHER + "effect/";
	/**
	 * Local copies of the bundled music files; checkDir creates this directory but never clears
	 * it.
	 */
	public static final String DirMusic = MyEnvironment.PATH_OTHER + "music/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		new BaseFrameHead(this, R.layout.camera_effect, false,
				24, "视频剪辑");

		mTransferId = getIntent().getIntExtra("TransferID", -1);

		// Without a video model the activity finishes at once, leaving the player, storage and
		// views unset; onDestroy's null check on the player relies on this.
		mLocalVideo = (ModelVideo) CacheService.get(
				"LocalVideo", true);
		mPrevAdapter = (ListBaseAdapter<ModelVideo>) CacheService.get(
				"PrevAdapter", true);
		if (mLocalVideo == null) {
			finish();
		} else {
			mVideoPath = mLocalVideo.storePath;
			mEffectStorage = new EffectStorage(mVideoPath);

			mPlaySeek = (SeekBar) findViewById(R.id.play_seek);
			mVideoPlayer = new VideoPlayer(
					(PlayerSurfaceView) findViewById(R.id.video_view), mPlaySeek,
					mVideoPath, true);
			TextView playTv = (TextView) findViewById(R.id.progress_time);
			TextView cutTv = (TextView) findViewById(R.id.cut_time);
			mVideocutView = (VideocutView) findViewById(R.id.video_cut_view);
			mVideoPlayer.setVideoCut(mVideocutView, playTv, cutTv);

			// The two runnables defined at the end of the class are handed to the player: one
			// feeds timer ticks to the running task, the other syncs the buttons when playback
			// stops.
			mVideoPlayer.setTimmerRunnable(new TimerRunnable(),
					new PlayTimerRunnable());

			loadControls();// 加载各种控件、背景

			// Creates both work directories before any recording or music copy can need them.
			checkDir(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing goes through the pause button's click path, so the icons, the seek bar and the
		// music preview are all updated together.
		if (mVideoPlayer.getState() == VideoPlayer.State.STARTED) {
			onClick(findViewById(R.id.pause_ico));
		}
	}

	@Override
	protected void onDestroy() {
		// The player can be null here because onCreate finishes early when no video was passed in.
		if (mVideoPlayer != null)
			mVideoPlayer.release();
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		checkDir(false);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = true;
		// The hardware back key reuses the back button's handling, so unsaved processed video
		// still triggers the save prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(findViewById(R.id.back));
		} else {
			done = super.onKeyDown(keyCode, event);
		}
		return done;
	}

	@Override
	public void onClick(View view) {
		// Every click stops the music preview first, so the preview never overlaps video playback
		// or a dialog.
		mAudioListen.stop();

		int id = view.getId();
		switch (id) {
		case R.id.play_ico:
			// When settings changed since the last processing, the video is processed first, and
			// notifyProcessComplete starts playback after that; otherwise playback starts at once.
			if (mEffectStorage.isChanged())
				doEffect(R.id.play_ico);
			else
				doPlay();
			break;
		case R.id.pause_ico:
			doPause();
			break;

		case R.id.layout_bar_cut:
		case R.id.layout_bar_music:
		case R.id.layout_bar_sound:
			// Clicking the tab already shown does nothing; otherwise the current tab's settings
			// are saved before the other tab replaces its views.
			if (id != tabIDs[effectIndex]) {
				collectEffectAction();
				switchTab(id);
			}
			break;

		case R.id.layout_bar_redo:
			doPause();
			// Cut bounds live only in the cut view until collected, so they must be stored before
			// asking whether any effect exists.
			if (effectIndex == 0) {// 剪切未收集效果
				collectEffectAction();
			}
			if (mEffectStorage.isExistEffectSet()) {
				new AlertDlg(this, "视频是否重新编辑？\n您刚才的操作将被重置")//
						.setOkBackground(R.drawable.btn_alert_red_selector)//
						.setOk("确定", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mEffectStorage.setEffectClip(null);
								mEffectStorage.resetEffectSound();
								// On the music tab, with option views built, replaying option 0's
								// click resets the music and its highlight; otherwise the fields
								// are reset directly.
								if (effectIndex == 1 && mViewMusicOptions != null) {
									mMusicOptionListener.onClick(mViewMusicOptions[0]);
								} else {
									mMusicIndex = 0;
									mMusicPath = null;
									mEffectStorage.setEffectMusic(null);
								}
								mVideocutView.reset();
								mVideoPlayer.setMediaPlay(mEffectStorage.getOriVideo());
							}
						});
			} else {
				Toast.makeText(this, "您还没有做有效的视频编辑！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.back:
			// With a processed video, the user is asked whether to save it, and saving copies it
			// to the camera directory. The transfer cancel below runs in the same click as the
			// dialog is created, whatever the user then chooses.
			if (mEffectStorage.isExistEffectVideo()) {
				new AlertDlg(this, "是否保存您已经处理的视频？")//
						.setOk("确定", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (mPrevAdapter != null) {
									// 在Camera中生成新视频并加入Adapter
									mLocalVideo = ModelVideo.getModel(fileFormal(mEffectStorage
											.getCurEffectVideoPath()));
									mPrevAdapter.addItem(0, mLocalVideo);
								} else {
									fileFormal(mEffectStorage
											.getCurEffectVideoPath());
								}
								finish();
							}
						}).setCancel("取消", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								finish();
							}
						});
			} else {
				finish();
			}
			if (mTransferId != -1)
				TransferService.getService().cancelTransfer(mTransferId);
			break;

		// Re-record drops every recorded voice clip and reloads the current effect video, which
		// may be the trimmed one.
		case R.id.btn_rerecord:
			doPause();
			mEffectStorage.resetEffectSound();
			mVideoPlayer.setMediaPlay(mEffectStorage.getCurEffectVideoPath());
			break;
		case R.id.btn_listen:
			if (mEffectStorage.isChanged()) {
				if (mVideoPlayer.getState() == VideoPlayer.State.STARTED)
					doPause();
				doEffect(R.id.btn_listen);
			} else {
				doPlay();
			}
			break;

		case R.id.submit:
			collectEffectAction();
			// The length checked is the clip span when a cut exists, else the full duration; for
			// example, a cut from 10000 to 70000 gives 60000, which is compared with
			// DURATION_MAX_CHECK.
			int duration = mVideoPlayer.getDuration();
			EffectAction cutAction = mEffectStorage.getEffectClip();
			if (cutAction != null)
				duration = cutAction.end - cutAction.begin;
			if (duration > Const.DURATION_MAX_CHECK) {
				Toast.makeText(
						this,
						"视频时长超过" + Const.DURATION_MAX_NORMAL + "分钟,请剪辑后发布!",
						Toast.LENGTH_SHORT).show();
			} else {
				if (!mSubmiting) {
					mSubmiting = true;
					doPause();
					if (mEffectStorage.isChanged()) {
						doEffect(R.id.submit);
					} else {
						doSubmit();
					}
					// The flag is cleared as soon as processing or submit has been started, not
					// when it finishes.
					mSubmiting = false;
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Pressing starts playback with setVolume(true) and records from the current position;
		// releasing or cancelling stops both. It returns false so the button still gets its normal
		// touch handling.
		if (view.getId() == R.id.btn_presss) {
			Button btn = (Button) view;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btn.setText("松手结束录音");
				findViewById(R.id.layout_part_scale).setVisibility(View.INVISIBLE);
				findViewById(R.id.layout_recording).setVisibility(View.VISIBLE);
				mVideoPlayer.setVolume(true);
				doPlay();
				recordSound();
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				btn.setText("按住   录音");
				findViewById(R.id.layout_part_scale).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_recording).setVisibility(View.GONE);
				stopRecord();
				mVideoPlayer.setVolume(false);
				break;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only content URIs are resolved, through the MediaStore DATA column, and other schemes
		// leave mMusicPath unchanged. On cancel, replaying the previous option's click restores
		// both the highlight and the music setting.
		if (requestCode == REQUEST_CODE_AUDIO) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri.getScheme().equals("content")) {
					Cursor c = getContentResolver().query(uri, null, null,
							null, null);
					if (c != null) {
						int index = c.getColumnIndex(MediaStore.Audio.Media.DATA);
						if (c.moveToFirst() && index >= 0) {
							mMusicPath = c.getString(index);
							collectEffectAction();
						}
						c.close();
					}
				}
			} else if (mViewMusicOptions != null
					&& mMusicIndex != mMusicPrevIndex) {// 取消选择时恢复上一选项
				mMusicOptionListener.onClick(mViewMusicOptions[mMusicPrevIndex]);
			}
		}
	}

	/**
	 * Type 1 means effect processing ended: the player always reloads the current effect video.
	 * Then msg picks the next step: submit on success for submit, nothing for the voice tab, and
	 * playback on success for any other caller. A cancelled task shows no message. Type 0 means a
	 * bundled music file was loaded.
	 */
	void notifyProcessComplete(int type, boolean processOK, boolean canceled,
			int msg) {
		mUsingHandler = null;

		if (type == 1) {// 特效处理完成后所做的-播放
			mVideoPlayer.setMediaPlay(mEffectStorage.getCurEffectVideoPath());
			if (msg == R.id.submit) {
				if (processOK && !canceled)
					doSubmit();
				else if (!canceled)
					Toast.makeText(this, "视频处理失败！", Toast.LENGTH_SHORT).show();
			} else if (msg != R.id.layout_bar_sound) {
				if (processOK && !canceled)
					doPlay();
				else if (!canceled)
					Toast.makeText(this, "视频处理失败！", Toast.LENGTH_SHORT).show();
			}
		} else if (type == 0) {
			// Entries 0 and 1 of music_file are empty, so this branch only makes sense after a
			// bundled option (index 2 and up) was chosen.
			mMusicPath = MyEnvironment.PATH_OTHER + "music/"
					+ music_file[mMusicIndex];
			collectEffectAction();
		}
	}

	private void loadControls() {
		mTitleView = (TextView) findViewById(R.id.title);
		mActNotice = (TextView) findViewById(R.id.effect_act_notice);
		mActNotice.setTextColor(MyEnvironment.getColor(R.color.title_sec));
		mActNotice.setBackgroundColor(MyEnvironment
				.getColor(R.color.bg_effect_top));

		findViewById(R.id.layout_cut_mid).setBackgroundDrawable(
				MyEnvironment.getDrawable(R.drawable.bg_effect_mid));
		findViewById(R.id.layout_cut_bottom).setBackgroundColor(
				MyEnvironment.getColor(R.color.bg_effect_bottom));

		((TextView) findViewById(R.id.progress_time)).setTextColor(MyEnvironment
				.getColor(R.color.base));
		((TextView) findViewById(R.id.cut_time)).setTextColor(MyEnvironment
				.getColor(R.color.base));

		findViewById(R.id.layout_bar).setBackgroundColor(
				MyEnvironment.getColor(R.color.bg_effect_bottom));

		Button submit = (Button) findViewById(R.id.submit);
		submit.setBackgroundResource(R.drawable.btn_bar_publish_selector);
		submit.setText("下一步");
		submit.setTextColor(getResources().getColor(R.color.btn_bar_publish));
		submit.setOnClickListener(this);

		int[] ids = { R.id.back, R.id.play_ico, R.id.pause_ico };
		for (int i = 0, num = ids.length; i < num; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}
		for (int i = 0, num = tabIDs.length; i < num; i++) {
			View tab = findViewById(tabIDs[i]);
			tab.setBackgroundDrawable(MyEnvironment
					.getDrawable(R.drawable.bg_effect_selector));
			tab.setOnClickListener(this);
		}

		// Shows the first tab (trim), since effectIndex starts at 0.
		switchTab(tabIDs[effectIndex]);
	}

	/**
	 * true creates both directories with mkdir, which makes one level only, so PATH_OTHER must
	 * already exist; false clears only workDir.
	 */
	private void checkDir(boolean createOrRemove) {
		File dir = new File(workDir);
		if (createOrRemove) {
			if (!dir.exists())
				dir.mkdir();
			dir = new File(DirMusic);
			if (!dir.exists())
				dir.mkdir();
		} else {
			FileIO.clearDir(dir);
		}
	}

	/**
	 * A null effect path does nothing, and the activity stays open. A new file that differs from
	 * the original is copied out and becomes a new model (size cast to int, description carried
	 * over). It is inserted into the database, put first in the caller's list, and the original's
	 * transfer is cancelled, since that transfer refers to the old file.
	 */
	private void doSubmit() {
		String path = mEffectStorage.getCurEffectVideoPath();
		if (path != null) {
			File newFile = new File(path);
			if (!mVideoPath.equals(path) && newFile.exists()) {
				// 生成了新视频：复制到相机目录并入库
				ModelVideo prevModel = mLocalVideo;
				mLocalVideo = new ModelVideo();
				mLocalVideo.storePath = fileFormal(path);
				mLocalVideo.name = Helper.getUrlTitle(newFile.getName(), false);
				mLocalVideo.length = (int) newFile.length();
				mLocalVideo.timeAt = newFile.lastModified();
				if (prevModel != null)
					mLocalVideo.des = prevModel.des;

				ModelVideoDB Db = new ModelVideoDB();
				Db.insert(mLocalVideo);

				if (mPrevAdapter != null)
					mPrevAdapter.addItem(0, mLocalVideo);

				if (mTransferId != -1) {
					TransferService.getService().cancelTransfer(mTransferId);
					// Reset so PublishAct gets no TransferID for the replaced video.
					mTransferId = -1;
				}
			}

			Intent intent = new Intent(this, PublishAct.class).putExtra("AssignShareFlag", getIntent().getStringExtra("AssignShareFlag"));
			if (mTransferId != -1)
				intent.putExtra("TransferID", mTransferId);
			CacheService.set("LocalVideo", mLocalVideo);

			startActivity(intent);
			finish();
		}
	}

	private void doPlay() {
		findViewById(R.id.pause_ico).setVisibility(View.VISIBLE);
		// The cut tab shows progress in the cut view, so the seek bar appears only on the other
		// tabs.
		if (effectIndex != 0) {
			mPlaySeek.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.play_ico).setVisibility(View.INVISIBLE);
		mVideoPlayer.start();
	}

	private void doPause() {
		mVideoPlayer.pause();
		findViewById(R.id.play_ico).setVisibility(View.VISIBLE);
		mPlaySeek.setVisibility(View.INVISIBLE);
		findViewById(R.id.pause_ico).setVisibility(View.INVISIBLE);
	}

	/**
	 * The view id is carried through the dialog to notifyProcessComplete as msg, which picks what
	 * happens once processing ends; the dialog's handler is kept so timer ticks reach it.
	 */
	private void doEffect(int doFunctionViewId) {
		AlertDlgEffectProgress dlg;
		dlg = new AlertDlgEffectProgress(this);
		// 效果存储，请求视图，进度事件的Handler
		dlg.executeEffectAction(mEffectStorage, doFunctionViewId);
		mUsingHandler = dlg.getHandler();
	}

	// 复制到相机目录并通知媒体扫描
	private String fileFormal(String oldPath) {
		File oldFile = new File(oldPath);
		// The file keeps its name, so a file of the same name in the camera directory is
		// overwritten; the path is returned even when the copy failed, and only an existing copy
		// is scanned.
		File newFile = new File(MyEnvironment.PATH_CAMERA + oldFile.getName());
		FileIO.copyFile(oldFile, newFile);
		if (newFile.exists()) {
			MediaSannerClient.getClient().scan(newFile.getAbsolutePath());
		}
		return newFile.getAbsolutePath();
	}

	private void recordSound() {
		if (mRecorder == null)
			mRecorder = new MediaRecorder();

		try {
			mRecorder.reset();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			// If profile 0 has a video frame width, the voice is written as 3GP with that
			// profile's audio codec; otherwise it is written as AMR-NB to an .amr file. Both go to
			// a time-stamped file in workDir.
			RecordProfile profile = RecordProfile.getRecordProfile(0);
			String newPath = null;
			// 设置输出格式、音频编码
			if (profile.videoFrameWidthH > 0) {
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(profile.audioCodecH);
				newPath = workDir + "record_" + Helper.getFileNameTimeStamp()
						+ ".3gp";
			} else {
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				newPath = workDir + "record_" + Helper.getFileNameTimeStamp()
						+ ".amr";
			}

			mRecorder.setOutputFile(newPath);

			// 准备、开始
			mRecorder.prepare();
			mRecorder.start();

			mSoundStart = System.currentTimeMillis();

			// The voice action (type 2) starts at the player position when recording began; its
			// mix share is read from the on-screen scale seek bar at that moment.
			mEffectSound = new EffectAction(2,
					mVideoPlayer.getCurrentPosition());
			mEffectSound.mixpath = newPath;

			mEffectSound.scale = ((SeekBar) findViewById(R.id.scale_seek))
					.getProgress();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is released and set to null, so stopRecord skips it and
			// nothing is added.
			mRecorder.release();
			mRecorder = null;
			mSoundStart = 0;
		}
	}

	private void stopRecord() {
		try {
			if (mRecorder != null) {// 结束录音
				mRecorder.stop();

				// Only takes longer than 1000 ms are kept: a 800 ms press is discarded, though its
				// file stays in workDir until onDestroy clears it. The recorder is not released
				// here and is reset for the next take.
				if (System.currentTimeMillis() - mSoundStart > 1000) {// 要大于1S
					mEffectStorage.addEffectSound(mEffectSound);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把当前页的设置收集为效果：剪切页取选中的区间(全选时为null)，配乐页取所选音乐及比例；
	 * 配音在松手停止录音时已经加入
	 */
	private void collectEffectAction() {
		if (effectIndex == 0) {
			EffectAction clip = null;
			// Bounds are percentages from 0 to 100; selecting the full range stores a null clip,
			// which removes the cut. Example: duration 60000, left 25, right 75 give begin 15000
			// and end 45000.
			int left = mVideocutView.getLeftBoundProgress();
			int right = mVideocutView.getRightBoundProgress();
			if (left > 0 || right < 100) {
				int duration = mVideoPlayer.getDuration();
				clip = new EffectAction(EffectAction.EFFECT_CUT, duration * left / 100);
				clip.end = duration * right / 100;
			}
			mEffectStorage.setEffectClip(clip);
		} else if (effectIndex == 1) {
			EffectAction music = null;
			// A null path (original sound) clears the music effect; otherwise music starts at 0
			// and is mixed with the current music share.
			if (mMusicPath != null) {
				music = new EffectAction(EffectAction.EFFECT_MUSIC, 0);
				music.mixpath = mMusicPath;
				music.scale = mScalueMusic;
			}
			mEffectStorage.setEffectMusic(music);
		}
	}

	// 配乐选项View，0原音、1本地、2福娃、3风信子、4工体西门、5加勒比、6海星、7远山
	View[] mViewMusicOptions;
	// 配乐\配音\效果 0 剪切、1 配乐、2 配音、3 重置
	int[] tabIDs = new int[] { R.id.layout_bar_cut, R.id.layout_bar_music,
			R.id.layout_bar_sound, R.id.layout_bar_redo };
	/**
	 * Index into tabIDs; switchTab only sets 0 to 2, because the reset entry is handled in onClick
	 * and never becomes the current tab.
	 */
	int effectIndex = 0;
	final int[] music_icons = new int[] { R.drawable.effect_music_ori,
			R.drawable.effect_music_local, R.drawable.effect_music_fuwa,
			R.drawable.effect_music_fengxin, R.drawable.effect_music_gongti,
			R.drawable.effect_music_jiale, R.drawable.effect_music_haixing,
			R.drawable.effect_music_yuanshan };
	final String[] music_names = new String[] { "视频原音", "本地音频", "福娃", "风信子",
			"工体西门", "加勒比", "海星", "远山" };
	/**
	 * Kept index-aligned with music_icons and music_names; entries 0 and 1 are empty because those
	 * options never load a file.
	 */
	final String[] music_file = new String[] { "", "", "fuwa.aac",
			"fengxin.aac", "gongti.aac", "jiale.aac", "haixing.aac",
			"yuanshan.aac" };
	ClickListenerMusicOption mMusicOptionListener;
	/**
	 * Selected music option and the one selected before the last click; the previous index lets a
	 * cancelled picker be undone and its play icon be cleared.
	 */
	int mMusicIndex, mMusicPrevIndex;
	AudioListen mAudioListen = new AudioListen();

	/**
	 * Mix shares from 0 to 100; the label shows (100 - p)% : p%, so 50 reads as 50% : 50%.
	 */
	int mScalueMusic = 50, mScaleSound = 100;

	/**
	 * Only the trim, music and voice tab ids set a new index; any other id falls back to index 0.
	 */
	private void switchTab(int newTabId) {
		int newIndex = 0;
		if (newTabId == R.id.layout_bar_cut) {
			mTitleView.setText("视频剪辑");
			mActNotice.setText("拖动黄色区域，选中想要保留的内容:");

			newIndex = 0;
			findViewById(R.id.layout_container).setVisibility(View.GONE);
			findViewById(R.id.layout_part_cut).setVisibility(View.VISIBLE);
			mPlaySeek.setVisibility(View.INVISIBLE);
		} else if (newTabId == R.id.layout_bar_music) {
			mTitleView.setText("视频配乐");
			mActNotice.setText("请选择您要配的背景音乐:");

			newIndex = 1;
			findViewById(R.id.layout_part_cut).setVisibility(View.GONE);
			mPlaySeek.setVisibility(mVideoPlayer.isPlaying() ? View.VISIBLE
					: View.INVISIBLE);

			LinearLayout container = (LinearLayout) findViewById(R.id.layout_container);
			container.setVisibility(View.VISIBLE);
			initEffectMusicMainView(container);

		} else if (newTabId == R.id.layout_bar_sound) {
			mTitleView.setText("视频配音");
			mActNotice.setText("");

			newIndex = 2;
			findViewById(R.id.layout_part_cut).setVisibility(View.GONE);
			mPlaySeek.setVisibility(mVideoPlayer.isPlaying() ? View.VISIBLE
					: View.INVISIBLE);

			LinearLayout container = (LinearLayout) findViewById(R.id.layout_container);
			container.setVisibility(View.VISIBLE);
			initEffectSoundMainView(container);
		}

		// 存在剪切时，离开剪切页播放剪切后的视频，回到剪切页播放原视频
		if (mEffectStorage.isClipExist() && effectIndex != newIndex) {
			if (effectIndex == 0) {
				doPause();
				mVideoPlayer.setMediaPlay(mEffectStorage.getCurEffectVideoPath());
			} else if (newIndex == 0) {
				doPause();
				mVideoPlayer.setMediaPlay(mEffectStorage.getOriVideo());
			}
		}
		// The old tab is deselected before effectIndex changes, since effectIndex still points at
		// it here.
		findViewById(tabIDs[effectIndex]).setSelected(false);

		effectIndex = newIndex;
		findViewById(tabIDs[effectIndex]).setSelected(true);

		// Entering the voice tab with an unprocessed cut processes it first, so recording plays
		// over the trimmed video and takes its positions from it.
		if (newIndex == 2 && mEffectStorage.isClipChanged()) {// 配音前先处理剪切
			doPause();
			doEffect(R.id.layout_bar_sound);
		}
	}

	private void initEffectMusicMainView(LinearLayout container) {
		// The listener and the option array are created once; the views are rebuilt each time the
		// tab is shown, replacing the array entries.
		if (mMusicOptionListener == null) {
			mMusicOptionListener = new ClickListenerMusicOption();
			mViewMusicOptions = new View[music_names.length];
		}

		container.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(MyEnvironment
				.getThemeContext());
		View view = inflater.inflate(R.layout.effect_music_main, null);
		container
				.addView(view, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		SeekBar scaleSeek = ((SeekBar) view.findViewById(R.id.scale_seek));
		scaleSeek.setOnSeekBarChangeListener(new MusicSeekbarChangeListener(1));
		scaleSeek.setProgress(mScalueMusic);

		// 填充配乐选项
		LinearLayout musicOptionsLayout = (LinearLayout) view
				.findViewById(R.id.layout_part_music_options);
		Resources res = this.getResources();
		for (int i = 0, num = music_icons.length; i < num; i++) {
			view = inflater.inflate(R.layout.effect_music_options, null);
			((ImageView) view.findViewById(R.id.effect_mursic_icon))
					.setImageDrawable(res.getDrawable(music_icons[i]));
			((TextView) view.findViewById(R.id.effect_mursic_name))
					.setText(music_names[i]);
			musicOptionsLayout.addView(view,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			view.setOnClickListener(mMusicOptionListener);
			view.setTag(Integer.valueOf(i));
			// Restores the highlight of the option that was selected before the views were
			// rebuilt.
			if (mMusicIndex == i)// 当前选中项
				((ImageView) view.findViewById(R.id.effect_mursic_icon))
						.setBackgroundResource(R.drawable.effect_music_bg_);

			mViewMusicOptions[i] = view;
		}

	}

	private void initEffectSoundMainView(LinearLayout container) {
		container.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(MyEnvironment
				.getThemeContext());
		View view = inflater.inflate(R.layout.effect_sound_main, null);
		container
				.addView(view, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		Button btn = (Button) view.findViewById(R.id.btn_presss);
		btn.setOnTouchListener(this);

		// These buttons are looked up on the activity, which finds them once the inflated layout
		// has been added to the container.
		findViewById(R.id.btn_rerecord).setOnClickListener(this);
		findViewById(R.id.btn_listen).setOnClickListener(this);

		SeekBar scaleSeek = ((SeekBar) view.findViewById(R.id.scale_seek));
		scaleSeek.setOnSeekBarChangeListener(new MusicSeekbarChangeListener(2));
		scaleSeek.setProgress(mScaleSound);
	}

	private class ClickListenerMusicOption implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Clearing the old highlight uses parent.getChildAt(mMusicIndex), so option views must
			// be children of one parent, in index order. Index 1 opens the picker; index 0 selects
			// original sound. Other options use the bundled file, copied from assets when missing,
			// or loaded through a progress dialog if it is still absent. Clicking the selected
			// option again toggles its preview.
			LinearLayout parent = (LinearLayout) view.getParent();

			int index = ((Integer) view.getTag()).intValue();
			View childView = parent.getChildAt(mMusicIndex);
			((ImageView) childView.findViewById(R.id.effect_mursic_icon))
					.setBackgroundDrawable(null);
			((ImageView) view.findViewById(R.id.effect_mursic_icon))
					.setBackgroundResource(R.drawable.effect_music_bg_);

			mMusicPrevIndex = mMusicIndex;
			mMusicIndex = index;

			if (mMusicIndex == 1) {// 1本地音频
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				startActivityForResult(intent, REQUEST_CODE_AUDIO);
				mAudioListen.stop();
			} else if (mMusicIndex == 0) {// 0原声
				mMusicPath = null;
				mEffectStorage.setEffectMusic(null);
				mAudioListen.stop();
			} else {// 其他的
				File audio = new File(MyEnvironment.PATH_OTHER + "music/"
						+ music_file[mMusicIndex]);
				if (!audio.exists()) {
					copyRawMusic(mMusicIndex);
				}
				if (!audio.exists()) {
					// 请求事件handler
					AlertDlgEffectProgress dlg;
					dlg = new AlertDlgEffectProgress(CameraEffectAct.this);
					dlg.executeLoad(music_file);
					mUsingHandler = dlg.getHandler();
					mAudioListen.stop();
				} else {
					mMusicPath = audio.getAbsolutePath();
					collectEffectAction();
					if (mMusicIndex == mMusicPrevIndex)
						mAudioListen.switchPlay();
					else
						mAudioListen.stop();
				}
			}
		}

	}

	private class MusicSeekbarChangeListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * 1 for music, 2 for voice; only the music share is pushed into the storage right away,
		 * while the voice share is only kept in its field.
		 */
		int viewIndex = 1;// 1音乐、2声音

		public MusicSeekbarChangeListener(int view) {
			viewIndex = view;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				if (viewIndex == 1)// music
				{
					mEffectStorage.setEffectMusicScale(progress);
					mScalueMusic = progress;
				} else {
					mScaleSound = progress;
				}
			}
			// The label also updates on changes made in code, so setProgress during view setup
			// fills in the text.
			TextView tv = (TextView) findViewById(R.id.scale_show);
			tv.setText("音量比例 (" + (100 - progress) + "% : " + progress + "%)");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	/**
	 * Previews the selected music only while the video is not playing; stop releases the
	 * MediaPlayer and sets it to null, so each play builds a fresh one. The option views show a
	 * play icon for the option being previewed.
	 */
	private class AudioListen implements MediaPlayer.OnCompletionListener {
		MediaPlayer audio;
		boolean playing;

		public void play() {
			if (!mVideoPlayer.isPlaying()) {
				if (audio == null)
					audio = new MediaPlayer();
				audio.setAudioStreamType(AudioManager.STREAM_MUSIC);
				audio.setOnCompletionListener(this);

				try {
					audio.reset();
					audio.setDataSource(mMusicPath);
					audio.prepare();
					audio.start();
					playing = true;

					if (mMusicIndex != mMusicPrevIndex) // 清除上一选项的播放图标
						((ImageView) mViewMusicOptions[mMusicPrevIndex]
								.findViewById(R.id.play_ico))
								.setImageDrawable(null);

					((ImageView) mViewMusicOptions[mMusicIndex]
							.findViewById(R.id.play_ico))
							.setImageResource(R.drawable.play_ico_effect);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void stop() {
			try {
				if (audio != null) {
					audio.stop();
					audio.release();

					if (mMusicIndex != mMusicPrevIndex) // 清除上一选项的播放图标
						((ImageView) mViewMusicOptions[mMusicPrevIndex]
								.findViewById(R.id.play_ico))
								.setImageDrawable(null);

					((ImageView) mViewMusicOptions[mMusicIndex]
							.findViewById(R.id.play_ico))
							.setImageDrawable(null);
				}
				audio = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Stops when a preview is playing, otherwise starts one.
		 */
		public void switchPlay() {
			if (audio != null && playing)
				stop();
			else
				play();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			stop();
		}
	}

	// / Runnable
	private class PlayTimerRunnable implements Runnable {
		/**
		 * When the player is paused or finished, the pause click path resets the buttons and the
		 * seek bar.
		 */
		@Override
		public void run() {
			// 播放暂停或结束时同步按钮状态
			if (mVideoPlayer.getState() == VideoPlayer.State.PAUSED
					|| mVideoPlayer.getState() == VideoPlayer.State.COMPLETED) {
				onClick(findViewById(R.id.pause_ico));
			}
		}
	}

	private class TimerRunnable implements Runnable {
		Handler handler;

		@Override
		public void run() {
			// The field is read once per tick; when no task is running, nothing is sent.
			handler = mUsingHandler;
			if (handler != null) {
				mUsingHandler.sendEmptyMessage(Const.MSG_WHAT_TIMER);
			}
		}
	}

	/**
	 * Copies the asset with the music file's name into DirMusic and returns the write result, or
	 * false when the asset cannot be opened; the caller checks whether the file exists instead of
	 * using this result.
	 */
	private boolean copyRawMusic(int index) {
		File localFile = new File(DirMusic + music_file[index]);

		InputStream is = null;
		try {
			is = getAssets().open(music_file[index]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean done = false;
		if (is != null) {
			done = FileIO.writeFile(is, localFile, false);
			Helper.closeInputStream(is);
		}
		return done;
	}

}
