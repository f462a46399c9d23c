/*
 * Public profile figures for a user: follow, fan, video and friend counts, plus sex, description
 * and a relation code.
 */
package com.bravatro.weibo.model;

/**提供全部用户的用户基本信息*/
public class UserGeneral extends Base {
	private static final long serialVersionUID = -4543256884293315149L;
	public int  attention_count;//关注数
	public int fans_count;
	public int video_count;
	public String des;
	public int friend_count;
	public int sex;
	public int relation;
}
