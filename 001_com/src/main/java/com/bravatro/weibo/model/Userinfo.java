/*
 * A user's counters, full AccountInfo and relation code, with relation taking the RELATION_*
 * values.
 */
package com.bravatro.weibo.model;

public class Userinfo{
	
	//四种关系0无,1关注,2粉丝,3关注+粉丝
	public static final int RELATION_NO = 0;
	public static final int RELATION_ATTENTION = 1;
	public static final int RELATION_FANS = 2;
	public static final int RELATION_FANS_ATTENTION = 3;
	
	public static final int RELATION_FRIEND = 4;
	public static final int RELATION_BLACKED = 5;
	public static final int RELATION_BLACK_VS = 6;
	public static final int RELATION_BLACK_BOTH = 7;//双方互相拉黑
	
	public int attentions;// 关注数
	public int fans;// 粉丝数量
	public int blogs;// 视频个数
	public int friends;
	public AccountInfo accountInfo;

	public long uId;
	
	public int relation;//见RELATION_*
	
	/**
	 * Equality and hash use only uId. hashCode keeps the low 32 bits, which stays consistent with
	 * equals, and equals requires a Userinfo argument.
	 */
	@Override
	public int hashCode() {
		return (int) uId;
	}
	
	@Override
	public boolean equals(Object o) {		
		return uId== ((Userinfo)o).uId;
	}
}
