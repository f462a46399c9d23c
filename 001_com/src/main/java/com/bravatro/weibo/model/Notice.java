/*
 * A server notice whose type is one of the TYPE_* codes. noticeID together with type identifies it
 * for deletion. requestID serves as a blog id, a friend-request id or a topic id, depending on the
 * action in LoadAsyncClick.
 */
package com.bravatro.weibo.model;

public class Notice extends Base {
	public static final int TYPE_FRIEND_REQUEST = 1;//好友请求
	public static final int TYPE_MELRATO_AD = 2;//广告
	
	public static final int TYPE_VIDEO_COLLECTED = 3;//视频被收藏
	public static final int TYPE_VIDEO_LIKED = 4;//视频被赞
	public static final int TYPE_FRIEND_ACCEPT = 5;//对方通过你的好友请求
	
	public static final int TYPE_SYSTEM_NOTICE = 8;//系统通知
	
	private static final long serialVersionUID = 4073431754270440401L;

	public String noticeID;
	public int type;
	public String url;
	public String topic;

	public long timeAt;
	public String des;// 消息的描写
	public long requestID;// 请求ID

}
