package com.bravatro.weibo.clientService;

import android.os.Environment;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.video.CameraEffectAct;

import java.io.File;
import java.util.HashMap;

/**
 * User data is kept in static fields, session objects in a map; initInstance must run before
 * getService, get or set, which use mService directly.
 */
public class CacheService{
	//只缓存用户类信息
	public static long User_Id = -1;
	public static String User_token;
	public static LoginUser Base_User;
	public boolean mMoreNewInit;//新功能默认初始化
	HashMap<String, Object> mSessionContext = new HashMap<String, Object>();
	private static CacheService mService;
	public static boolean DeviceActived=false;
	
	public static void initInstance(){
		// Only the first call resets the static user fields; later calls leave them unchanged.
		if(mService==null){
			mService = new CacheService();
			User_token = null;
			User_Id = -1;
			Base_User = null;
			DeviceActived = false;
			mService.mMoreNewInit = Prefers.getPrefers().indicateNew(Prefers.INDICATOR_NEW_MORE);
		}
	}
	private CacheService(){
	}
	public static CacheService getService(){
		return mService;
	}
	
	public static boolean logined(){
		return User_token!=null;
	}

	public static String getToken(){
		return User_token;
	}
	
	public static long getUid(){
		return User_Id;
	}
	
	public static LoginUser getLoginUser(){
		return Base_User;
	}
	
	public void cacheUser(LoginUser loginUser) {
		Base_User = loginUser;
		User_token = loginUser.userTocken;
		User_Id = loginUser.uid;
		// An invalid uid or token is logged but still stored and saved.
		if(User_Id==-1 || User_token==null){
			Logger.e("cacheUser find invalid value uid="+User_Id+";token="+User_token+";nick="+loginUser.nickName);
		}
		Prefers prefers = Prefers.getPrefers();
		prefers.setValue("Uid", loginUser.uid);
		prefers.setValue("Nick", loginUser.nickName);
		prefers.saveAccount(loginUser.user,loginUser.pw, loginUser.accountId);
		// The placeholder token "token_unknow" does not start the periodic check.
		if(!"token_unknow".equals(User_token))
			CheckService.getThis().startService();
		
		@SuppressWarnings("unused")
		TransferService ser = TransferService.getService();
	}
	
	public void resetUser(){
		User_Id = -1;
		User_token = null;
		Base_User = null;
	}
	
	public void checkCacheExpire(){
		//TODO 看情况，定时或者何时rename相关的-->synchronizable
		FileIO.clearDir(new File(CameraEffectAct.workDir));
		Prefers prefers = Prefers.getPrefers();
		long preTime = prefers.getLongValue("60", 0L);
		long now = System.currentTimeMillis();
		// 3*86400*1000 = 259,200,000 ms, three days, which fits in an int; under 10 MB of free
		// external storage the interval drops to one hour.
		long timeInterval = 3*86400*1000;
		if(Helper.getAvailableExternalMemorySize()<10*1024*1024) timeInterval = 60*60*1000;
		
		// Cleanup runs at most once per half interval: every 36 hours normally, every 30 minutes
		// when storage is low. Key "60" holds the last run time.
		if(Math.abs(now-preTime)>=timeInterval/2){
			Prefers.getPrefers().setValue("60", now);
			FileIO.clearExpire(new File(MyEnvironment.PATH_PROFILE), now, timeInterval);
			FileIO.clearExpire(new File(MyEnvironment.PATH_VIDEO), now, timeInterval);
			FileIO.clearExpire(new File(MyEnvironment.APP_TMP_PATH), now, timeInterval);
		}
	}
	
	public void clearSystemThumb(){
		//clear system thumb cache
		File file=new File(Environment.getExternalStorageDirectory()+"/DCIM/.thumbnails/");
		FileIO.clearDir(file);
	}
	
	public void clearSession(){
		if(mSessionContext!=null){
			mSessionContext.clear();
		}
	}
	
	public static Object get(String key, boolean del){
		// With del true the value is removed and returned in one step.
		if(del){
			return mService.mSessionContext.remove(key);
		}else{
			return mService.mSessionContext.get(key);			
		}
	}

	public static void set(String key, Object object) {
		// Setting null removes the key, so get cannot tell a stored null from a missing key.
		if(object==null){
			mService.mSessionContext.remove(key);
		}else{
			mService.mSessionContext.put(key, object);
		}
		
	}

}
