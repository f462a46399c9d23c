/*
 * One private message or message thread, with text, an optional video URL and image, and a
 * direction of DIRECTION_IN or DIRECTION_OUT. LoadAsyncClick deletes it by its uid.
 */
package com.bravatro.weibo.model;

/**
 * 私信数据结构
 *
 */
public class Letter extends Base {
	private static final long serialVersionUID = 7846334885327306437L;
	
	public static final int DIRECTION_IN = 0;
	public static final int DIRECTION_OUT = 1;
	
	public long timeAt;
	public String txt;
	public String videoUrl;
	public long id;
	public int count;//-1表示全部私信,0到n表示所取的私信的最后一条id
	public int direction;//出入方向
	public String vprofile;//视频图片地址
}
