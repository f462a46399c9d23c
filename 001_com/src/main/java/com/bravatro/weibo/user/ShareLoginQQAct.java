/*
 * Share entry variant that sets shareFlag to "tencent" before pathSelect runs.
 */
package com.bravatro.weibo.user;

public class ShareLoginQQAct extends ShareLoginAct {

	public ShareLoginQQAct() {
		super();
		shareFlag = "tencent";
	}

}
