/*
 * Declares a player contract: setup and teardown, play, pause, resume from pause, seek, stop, play
 * from cache, stream, video and audio queries, volume, and attaching a message handler and a video
 * view. Int constants come in DAIL_*, CIR_*, MES_*, FCCB_*, SCALE_* and PLAY_OP_* groups.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.os.Handler;
import android.view.View;

public interface IPlayer {
	/**
	 * DAIL_* codes are consecutive offsets from DAIL_NET, giving 0, 1, 2 and 3.
	 */
	public static final int DAIL_NET = 0;
	public static final int DAIL_WAP = DAIL_NET + 1;
	public static final int DAIL_DIRECT = DAIL_NET + 2;
	public static final int DAIL_WAP_DIRECT = DAIL_NET + 3;
	public static final int CIR_SINGLE = 1;
	public static final int CIR_LIST = 2;
	public static final int CIR_ORDER = 3;
	public static final int CIR_RANDOM = 4;

	public static final int MES_WHTA_STATUS = 100;
	public static final int MES_WHAT_TIMER = 101; // 定时器

	public static final int FCCB_STATUS_STOP = 0;
	public static final int FCCB_STATUS_PLAY = 1;
	public static final int FCCB_STATUS_PAUSE = 2;
	public static final int FCCB_STATUS_WAIT = 3;

	public static final int FCCB_TYPE_OUTPUT_DEFINE = 62;
	public static final int FCCB_TYPE_OP_SEEK_OVER = 100;
	public static final int FCCB_OUTPUT_DEFINE_CHANGE = 66;
	public static final int FCCB_TYPE_PLAYER = 13;
	public static final int SCALE_ORI = 1;
	public static final int SCALE_FIT = 2;
	public static final int SCALE_FULL = 3;

	/**
	 * PLAY_OP_* values are not declared in numeric order: STOP is 1, PAUSE 2, PLAY 3 and SEEK 4.
	 */
	public static final int PLAY_OP_STOP = 1;
	public static final int PLAY_OP_PLAY = 3;
	public static final int PLAY_OP_SEEK = 4;
	public static final int PLAY_OP_PAUSE = 2;

	public void fvi_init(Context context);

	public void fvi_setViewPro(int nScale);

	public void fvi_uninit();

	public void fvi_play(PlayItemInfo pii);

	public void fvi_pause();

	public void fvi_palyFromPause();

	public void setMsgHandler(Handler h);

	public void fvi_playSeek(int nTime);

	public void statsChanged(int fccb_status, int errCode);

	public boolean isPlaying();

	public boolean isOSPlayer();

	public PlayItemInfo getItemInfo();

	public void fvi_playFromCache();

	public void setPlayItemInfo(PlayItemInfo pii);

	public void setVideoView(View v);

	// Streaming Info
	public int fvi_getDuration();

	public boolean fvi_bSeekAble();

	public int getStatus();

	public int fvi_getStreamPercent();

	public int getCurrentTime();

	// Video Info
	public int fvi_getVideoW();

	public int fvi_getVideoH();

	public boolean fvi_bVideo();

	// Audio Info
	public int fvi_getAudioChannels();

	public int fvi_getAudioSamplesPerSec();

	public int getVolum();

	public void setVolum(int v);

	public void fvi_stop();

}
