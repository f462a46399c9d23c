/*
 * Share entry variant that sets shareFlag to "renren" before pathSelect runs.
 */
package com.bravatro.weibo.user;

public class ShareLoginRenAct extends ShareLoginAct {

	public ShareLoginRenAct() {
		super();
		shareFlag = "renren";
	}

}
