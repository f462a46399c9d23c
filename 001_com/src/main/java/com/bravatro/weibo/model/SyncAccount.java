/*
 * Describes one linked external account. accoutId holds one of the ID_* codes, binded gives its
 * binding state, and getLoginActClass picks the Activity used to sign in to it.
 */
package com.bravatro.weibo.model;

import android.widget.ImageView;

import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.user.Login189Act;
import com.bravatro.weibo.user.LoginOathWebAct;
import com.bravatro.weibo.user.LoginQQAct;
import com.bravatro.weibo.user.LoginSyncAccountAct;

/**
 * 同步信息
 *
 */
public class SyncAccount {
	public static final int ID_douban = 30;
	public static final int ID_qqwb = 29;
	public static final int ID_sohu = 28;
	public static final int ID_163 = 27;
	public static final int ID_189 = 26;
	public static final int ID_qq = 25;
	public static final int ID_kaixin = 24;
	public static final int ID_renren = 23;
	public static final int ID_sina = 22;
	
	public static final int ID_melrato = 0;
	public static final int ID_melrato_custom = 1;
	public static final int ID_MAX = 30;
	
	public int friendCount;
	public int accoutId;
	public String accountName;
	public int binded;//每个对应类型为0未绑定，1为已绑定(使用)，2为绑定未使用
	public boolean inviteMe;//已送出邀请
	public String flag = "";
	
	public ImageView checkImg;
	
	//登录的Activity
		public Class<?> getLoginActClass() {
		Class<?> ret;
		switch (accoutId) {
		case ID_qq:
			ret = LoginQQAct.class;
			break;
		case ID_189:
			ret = Login189Act.class;
			break;
		case ID_douban:
			ret = LoginOathWebAct.class;
			break;	
		case ID_sina:
			// When API_LEVEL is below 8, the sina case falls through to default and uses
			// LoginSyncAccountAct. At 8 or above it uses LoginOathWebAct, like douban.
			if(MyEnvironment.API_LEVEL >= 8)
			{
				ret = LoginOathWebAct.class;
				break;
			}
		default:
			// Every id without its own case, including ID_melrato and ID_renren, gets
			// LoginSyncAccountAct.
			ret = LoginSyncAccountAct.class;
			break;
		}
		return ret;
	}

}
