/*
 * Pending notice counts per type, the text shown after each count, and the bit flags that choose
 * which types are checked. counts and noticeDes are both indexed by the NOTICE_* values: for
 * example, index 5 is letters and index 20 is notifications. counts covers indices 0 to 20, so
 * NOTICE_UPGRADE cannot index it.
 */
package com.bravatro.weibo.model;

/**
 * 动态信息
 */
public class DynamicInfo {

	public static final int NOTICE_COMMENT = 1;//评论
	public static final int NOTICE_FOLLOWER = 1 << 1;//粉丝
	
	public static final int NOTICE_LETTER = 5;//私信
	public static final int NOTICE_NOTIFY = 20;//系统通知
	
	
	public static final int NOTICE_BLOG = 9;//新视频

	public static final int NOTICE_REHAND_ED = 18;//转发视频
	public static final int NOTICE_UPGRADE = 1000;
	
	/**
	 * 0x6f sets bits 1, 2, 4, 8, 32 and 64, so it enables all six CHECK_OPTION_* flags and leaves
	 * bit 16 clear.
	 */
	public static final int CHECK_DEFAULT = 0x6f;
	
	public static final int CHECK_OPTION_COMMENT = 1;//视频内容的提醒
	public static final int CHECK_OPTION_FOLLOWER = 1 << 1;//所关注用户的状态变化
	public static final int CHECK_OPTION_BLOG = 1 << 5;//好友视频
	public static final int CHECK_OPTION_LETTER = 1 << 2;//私信箱
	public static final int CHECK_OPTION_NOTIFY = 1 << 3;//系统广播
	public static final int CHECK_OPTION_REHAND = 1 << 6;//转发的视频

	
	// 各类通知的数量
	public int[] counts = new int[21];
	
	//每类通知数量后面的正文,从noticeDes[1]开始，即评论
	public static final String[] noticeDes = {
		"","条新评论",//评论
		"个新粉丝",//粉丝
		"",
		"",
		
		"条私信",//私信
		"条系统公告",
		"","条好友请求","条新视频","","","","","","","","",
		"条转发的视频","","条新通知","",
		"",
		"",
	};
	
		
}
