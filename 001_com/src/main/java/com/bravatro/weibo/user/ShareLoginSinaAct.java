/*
 * Share entry variant that sets shareFlag to "sina" before pathSelect runs.
 */
package com.bravatro.weibo.user;

public class ShareLoginSinaAct extends ShareLoginAct {

	public ShareLoginSinaAct() {
		super();
		shareFlag = "sina";
	}

}
