/*
 * A pending friend request or reply, identified by requestId, with its description and time.
 */
package com.bravatro.weibo.model;

/**
 * 好友请求的数据结构<br>
 * 对于反馈消息 request_id为reply-id,以及其他
 */
public class FriendRequest extends Base{
	public static final int REQUEST_OPERATION_IGNORE = 0;
	public static final int REQUEST_OPERATION_AGREE = 1;
	public static final int REQUEST_OPERATION_REFUSE = -1;
	
	private static final long serialVersionUID = 914804017476720945L;

	public long requestId;
	public String requestDes;
	
	public long timeAt;

	/**
	 * Equality and hashCode both use only uid, so two requests from the same user are equal
	 * whatever their requestId. The argument must be a FriendRequest.
	 */
	@Override
	public boolean equals(Object o) {		
		return ((FriendRequest)o).uid== this.uid;
	}
	
	@Override
	public int hashCode() {	
		return (int)uid;
	}
	
}
