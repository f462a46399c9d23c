package com.bravatro.weibo.player;

/**
 * Progress is given as a count of played frames, not as time.
 */
public interface OnProgressChangeListener {
	/**
	 * 播放进度发生改变
	 * 
	 * @param playedFrame
	 *            已播放帧数
	 */
	public boolean onChange(int playedFrame);
}
