/*
 * Describes one browsing category. type holds one of the CAT_TYPE_* short codes, and the
 * CAT_TYPE_VB_SUB_* strings name sub-lists of the video type.
 */
package com.bravatro.weibo.model;

public class Category {
	public static final short CAT_TYPE_VB = 0;//视频
	public static final short CAT_TYPE_USER = 1;//用户
	public static final short CAT_TYPE_RANK = 2;// 排行榜
	
	public static final String CAT_TYPE_VB_SUB_ELITE = "elite";//精华
	public static final String CAT_TYPE_VB_SUB_HOT = "hot";//热门
	public static final String CAT_TYPE_VB_SUB_NEW = "new";//最新视频
	
	public short type;
	public int id;
	/**
	 * iconRes stays -1 unless the three-argument constructor sets it.
	 */
	public int iconRes = -1;
	public String name;
	public String iconUrl;
	public Category(){}
	public Category(int id,int icon,String name)
	{
		this.id = id;this.iconRes = icon;
		this.name = name;
	}
}
