/*
 * A comment on a blog or on another comment, as typeTo tells. LoadAsyncClick uses vid to load the
 * blog and commentId to delete the comment.
 */
package com.bravatro.weibo.model;

public class Comment extends Base {
	public static final int TYPE_TO_BLOG = 0;
	public static final int TYPE_TO_COMMENT = 1;
	private static final long serialVersionUID = 7955052481324860272L;
	
	public long timeAt;
	public String txt;
	public long vid;
	public String srcTxt;
	public int commentId;
	public int typeTo;
	
}
