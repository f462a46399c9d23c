/*
 * Holds one video blog entry with its counters, audit state and visibility, and maps the numeric
 * codes in those fields to display text and icons through static lookup tables. equals and
 * hashCode rest only on vId, so entries with the same video id count as one in sets and maps.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.R;

/**微博实体 收藏的微博和用户的热门微博*/
public class VBlog extends Base{
	private static final long serialVersionUID = -2681195727383081533L;

	public static final int AUDIT_PRE = 0;
	public static final int AUDIT_ING = 1;
	public static final int AUDIT_OK = 2;
	public static final int AUDIT_NO = 3;
	public static final int AUDIT_DEL = 4;

	public static final int CLIENT_TYPE_COMPUTER = 0;
	public static final int CLIENT_TYPE_MOBILE = 1;

	public static final int OWNER_HOT = 0;
	public static final int OWNER_ALL = 1;
	public static final int OWNER_FRIEND = 2;
	public static final int OWNER_ATTENTION = 3;
	public static final int OWNER_MY = 4;
	public static final int OWNER_NEW = 5;
	public static final int OWNER_MAX_PLAY = 6;
	public static final int OWNER_DAY_TOP = 7;
	public static final int OWNER_WEEK_TOP = 8;
	public static final int OWNER_MONTH_TOP = 9;

	public static final int VISIBILITY_ALL = 0;
	public static final int VISIBILITY_FRIEND = 1;
	public static final int VISIBILITY_SELF = 2;
	public static final int VISIBILITY_SPECIAL = 3;
	public static final int VISIBILITY_DEL = 4;
	public static final int VISIBILITY_LETTER = 40;

	/**
	 * Indexed by visibility codes 0 to 3; codes without a slot fall back to index 0 in
	 * getVisibilityIcon.
	 */
	static final int VISIBILITY_ICONS[] = {R.drawable.visible_all,
			R.drawable.visible_friend,R.drawable.visible_me,
			R.drawable.visible_special};// 可见性对应的Icon
	static final String VISIBILITY_DESS[] = {"公开播放", "好友可见", "自己可见", "特定人选"};// 可见性描述
	static final String CLIENT_DESS[] = {"电脑上传", "手机上传"};
	/**
	 * Indexed by OWNER_ codes 0 to 9; codes 1 to 5 share one text.
	 */
	static final String OWNER_DESS[] = {// 类型描述
			"recom", "new", "new", "new", "new", "new","maxplay", "daytop", "weektop", "monthtop"};
	
	/**可见性 0-所有人公开 1-好友可见 2-我自己可见 3-特定人可见*/
	public int visibility;
	/**视频id*/
	public long vId;
	/**视频播放地址*/
	public String videoUrl;
	/**视频详情页*/
	public String vProfile;
	/**视频详情页数组*/
	public String[] videoProfileArray;
	/**微博描述*/
	public String des;	
	/**客户端类型 0-电脑上传 1-mobile上传*/
	public int clientType;
	/**客户端描述；如 由iPhone上传*/
	public String clientDes;
	/**微博的发表时间*/
	public long timeAt;
	/**收藏的数量*/
	public int favorites;
	/**评论数*/
	public int comments;
	/**转载数*/
	public int reHands;
	/**视频时长 以秒计*/
	public int duration;
	/**播放次数*/
	public int plays;	
	/**微博来源 用于转载的微博*/
	public VBlog blogSrc;
	/**微博位置*/
	public String lbs;
	/**顶的个数*/
	public int likes;
	/**微博图片旋转角度*/
	public int rotate;	
	/**审核状态 1-审核中，2通过，3拒绝，4删除*/
	public int audit;
	/**是否已收藏*/
	public boolean collected;
	
	public boolean liked;	
	
	public VBlog(){
		audit = AUDIT_OK;
	}
	
	@Override
	public boolean equals(Object o) {
		return ((VBlog)o).vId == this.vId;
	}
	@Override
	public int hashCode() {		
		// The cast keeps only the low 32 bits of vId, which stays consistent with equals since
		// equal entries have equal vId.
		return (int)this.vId;
	}

	/**owner 便捷方式来获取id对应的描述*/
	public static String getOwnerDes(int i){
		// Codes outside 0 to 9 throw ArrayIndexOutOfBoundsException.
		return OWNER_DESS[i];
	}
	/**audit 便捷方式来获取id对应的描述*/
	public static String getAuditDes(int audit){
		// Codes below AUDIT_OK give the in-review text, codes above it give the not-passed text,
		// and AUDIT_OK gives an empty string.
		return audit < AUDIT_OK ? "视频审核中" : 
			audit > AUDIT_OK ? "视频审核未通过" : "";
	}
	/**visibility 便捷方式来获取id对应的描述*/
	public static String getVisibilityDes(int visibility){		
		// Codes 0 to 3 index the table, 40 gets its own text, and anything else, including 4,
		// falls back to index 0.
		return (visibility >= 0 && visibility < VISIBILITY_DEL) ? VISIBILITY_DESS[visibility] :
			visibility == VISIBILITY_LETTER ? "私频" : VISIBILITY_DESS[VISIBILITY_ALL];
	}	
	/**visibility 便捷方式来获取对应icon*/
	public static int getVisibilityIcon(int visibility){
		return (visibility >= 0 && visibility < VISIBILITY_DEL) ? VISIBILITY_ICONS[visibility] :
			VISIBILITY_ICONS[VISIBILITY_ALL];
	}
	public static String getClientTypeDes(int type){
		// The modulo folds non-negative codes onto the two entries, e.g. 3 % 2 = 1 gives the
		// mobile text; a negative code leaves a negative index and throws.
		type = type % CLIENT_DESS.length;
		return CLIENT_DESS[type];
	}
}
