/*
 * Share entry variant that sets shareFlag to "kaixin" before pathSelect runs.
 */
package com.bravatro.weibo.user;

public class ShareLoginKaixinAct extends ShareLoginAct {

	public ShareLoginKaixinAct() {
		super();
		shareFlag = "kaixin";
	}

}
