/*
 * Serializable root for user models, carrying the user id, profile string, nickname and
 * verification code. uid defaults to 0 and verifyType to AccountInfo.VERIFY_NO.
 */
package com.bravatro.weibo.model;

import java.io.Serializable;

public class Base implements Serializable{
	private static final long serialVersionUID = -7308549463427834147L;

	public long uid = 0;
	
	public String profile;
	public String nickName;
	public int verifyType = AccountInfo.VERIFY_NO;
	public Base(){}
	/**
	 * The second argument becomes nickName and the third becomes profile.
	 */
	public Base(long uid,String name,String profile) {
		this.uid = uid;
		this.profile = profile;
		this.nickName = name;
	}
	
}
