/*
 * Holds client-wide settings in static fields that init(Context) fills from the build Config and
 * app resources: the app name and channel, the server base URLs chosen by the build environment
 * value, a client identifier and the device id. Other code reads these fields, so init must run
 * before them. onPostInit runs afterwards and supplies a substitute device id when init got none.
 * For two channel ids, init also multiplies two duration limits in Const by four.
 */
package com.bravatro.weibo;

import a.Config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.ConstService;

import java.io.File;

/** 客户端标识、渠道及服务器地址等全局配置 */
public class SkinDef
{
	/**
	 * Starts as "0" and init replaces it with Config.SERVER. Only "1" and "2" change ServerConst
	 * and ConstService URLs; any other value leaves those fields untouched.
	 */
	public static String BUILD_ENV_VER = "0" ;

	/**
	 * Built by init from underscore-separated parts. Underscores inside the manufacturer and model
	 * are turned into hyphens so the separators stay unambiguous. For example, version "4.4",
	 * maker "AB_C" and model "X_1" give "Android_4.4_2.5.3_AB-C_X-1".
	 */
	public static String CLIENT_IDENTIFIER ;
	/**
	 * Read from TelephonyManager in init and may still be null or blank afterwards; onPostInit
	 * covers that case.
	 */
	public static String IMEI;	
	public static String APP_NAME = "Melrato";
	public static String APP_NAME_CN = "";
	public static String APP_SUB = "0";
	public static String APP_CP = "0";

	public static String FDATA_DEV = "Android";
	/** 代表Android 系统版本号，如2.2，4.24信息 */
	public static String ANDROID_VERSION = Helper.getStartSub(3, Build.VERSION.RELEASE.trim()); 

	/** 默认屏幕尺寸 */
	public static final int DefaultScreenW = 320 ;
	public static final int DefaultScreenH = 480 ;

	public static void init( Context ctx )
	{
		Resources res = ctx.getResources() ;
		BUILD_ENV_VER = Config.SERVER ;
		if( Config.CP != "0" )
			APP_NAME += Config.CP ;
		APP_NAME_CN = res.getString(R.string.app_name_cn);
		APP_SUB = Config.SUB;
		APP_CP = Config.CP;
		
		if( "1".equals( BUILD_ENV_VER ) ){
			ServerConst.PUBLISH_URL     = "http://203.0.113.1:234/down/servlet/";
			ServerConst.PORTRAIT_URL    = "http://203.0.113.1:234/down/servlet/";			
			ConstService.SER_URL = "http://192.168.3.31:8080/app-api-1.0/";
		}else if( "2".equals( BUILD_ENV_VER ) ){
			ServerConst.PUBLISH_URL     = "http://203.0.113.2:8989/down/servlet/";
			ServerConst.PORTRAIT_URL    = "http://203.0.113.2:8989/down/servlet/";
			ConstService.SER_URL = "http://203.0.113.2:8080/app-api-1.0/";
		}

		CLIENT_IDENTIFIER 		=String.format("%s_%s_%d.%d.%d_%s_%s", FDATA_DEV, ANDROID_VERSION, 2, 5, 3
				, MyEnvironment.MANUFACTURER.replace("_", "-"), Build.MODEL != null ? Build.MODEL.replace("_", "-"):""  );

		// getSystemService can return null, so IMEI is set only when a TelephonyManager exists.
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null){
			IMEI = tm.getDeviceId();
		}
		//这些渠道把时长上限放宽到原来4倍
		int cpId = Integer.parseInt(Config.CP);
		if(81 == cpId || 161 == cpId){
			Const.DURATION_MAX_NORMAL *= 4;
			Const.DURATION_MAX_CHECK  *= 4;
		}
	}
	
	public static void onPostInit(){
		// The substitute id joins Build.MODEL with the modification time of APP_PATH in
		// milliseconds; File.lastModified gives 0 when the path does not exist. Anything over 50
		// characters keeps only its last 50, which holds the timestamp digits.
		if (IMEI == null || IMEI.trim().length() == 0){
			IMEI = Build.MODEL + (new File(MyEnvironment.APP_PATH)).lastModified();
			if(IMEI.length() > 50) 
				IMEI = IMEI.substring(IMEI.length() - 50);
		}		
	}
}
