/*
 * Works out the device's current network and whether traffic must go through a carrier proxy. The
 * result is kept in static fields that other code reads: mNetCarrier (wifi or mobile), mNetType
 * (direct or proxy), mProxyHost and mProxyPort. setContext must be called first; on OMS devices it
 * also creates an OmsNetManager, and checkNetState, waitConnect and adjustNetwork then hand off to
 * it. checkNetState refreshes the fields, waitConnect polls it, and adjustNetwork reads the cached
 * fields to decide whether to switch the preferred APN to a WAP entry. Helper methods read the
 * carrier, the phone number and the SMS centre from the telephony and SMS providers.
 */
package com.bravatro.weibo.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;

public class NetManager {
	static Context mContext ;
	static OmsNetManager mOmsNetManager;
	
	public final static int NET_STATUS_CONNECTED = 0;
	public final static int NET_STATUS_CONNING = 1;
	public final static int NET_STATUS_DISCONN = 2;
	
	/**
	 * These defaults hold until checkNetState first runs. isWapNet and getTelNetWrokType read the
	 * cached values, so they reflect only the last check.
	 */
	public static int  mNetCarrier = Define.NET_CARRIER_MOBILE;
	public static int mNetType = Define.NET_INTERNET;
	public static int  mProxyPort = 80;
	public static String  mProxyHost = "10.0.0.172";
	
	public static void setContext(Context ct){
		mContext = ct;
		if(MyEnvironment.BE_OMS)
			mOmsNetManager = new OmsNetManager(mContext);
	}
	
	public static String getOperator() {
		// 先按运营商名称判别，再按运营商代码（46000/46002移动，46001联通，46003电信）判别
		String ret = "000"; //无法判别时
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String operName = mTelephonyMgr.getNetworkOperatorName();
		if (operName != null) {
			if (operName.indexOf("移动") != -1) {
				ret = "139";
			} else if (operName.indexOf("联通") != -1) {
				ret = "186";
			} else if (operName.indexOf("电信") != -1) {
				ret = "189";
			}
		}

		// ret is at most three characters here, so this operator-code check always runs. When a
		// code matches, it replaces the name-based result. For example, a name containing 联通 first
		// gives 186, but code 46000 then turns it into 139. When neither check matches, "000" is
		// returned.
		if (ret.length() < 10) {
			String operCode = mTelephonyMgr.getNetworkOperator(); // 46000
			if (operCode != null) {
				if (operCode.indexOf("46000") != -1 || operCode.indexOf("46002") != -1) {
					ret = "139";
				} else if (operCode.indexOf("46001") != -1) {
					ret = "186";
				} else if(operCode.indexOf("46003") !=-1){
					ret = "189";
				}
			}
		}
		
		return ret;
	}
	
	public static String getTelNum(){
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}
	
	public static String getTelNetWrokType() {
		String des = "";
		// Relies on mNetCarrier from the last checkNetState. Any mobile type other than GPRS, EDGE
		// or CDMA, including an unknown type, is reported as "3G".
		if (mNetCarrier == Define.NET_CARRIER_WIFI) { // wifi
			des = "wifi";
		} else {
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			switch (mTelephonyMgr.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				des = "2G";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				des = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				des = "CDMA";
				break;
			default:
				des = "3G";
				break;
			}

		}

		return des;
	}
	
	public static boolean checkNetWork(){
		return  checkNetState() == NET_STATUS_CONNECTED;
	}
	
	public static int checkNetState() {
		// On OMS devices the system connectivity service is not consulted at all.
		if(MyEnvironment.BE_OMS)
			return mOmsNetManager.checkNetState();
		
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		
		// No active network means disconnected. A network in CONNECTING or DISCONNECTING state
		// counts as connecting, so waitConnect keeps polling it.
		if (netinfo == null) 
			return NET_STATUS_DISCONN; 
		
		if (!netinfo.isConnected() || !netinfo.isAvailable()) {
			NetworkInfo.State st = netinfo.getState();
			if (st == NetworkInfo.State.CONNECTING || st == NetworkInfo.State.DISCONNECTING) {
				return NET_STATUS_CONNING; // connecting
			}
			return NET_STATUS_DISCONN; // disconnected
		}

		String extraInfo = null;
		if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			mNetCarrier = Define.NET_CARRIER_MOBILE;
			
			extraInfo = netinfo.getExtraInfo();
			if (extraInfo != null) { 
				extraInfo = extraInfo.toLowerCase();
				if (extraInfo.indexOf("wap") != -1) { // wap | wap2 | 3gwap | ctwap
					mNetType = Define.NET_PROXY;
					
					mProxyPort = 80;
					String operator= getOperator();
					
					if ((operator.startsWith("189") || extraInfo.indexOf("ctwap") != -1 ))
						mProxyHost = "10.0.0.200";
					else // 其余运营商使用默认代理 10.0.0.172
						mProxyHost = "10.0.0.172";
				} else { // net | internet
					mNetType = Define.NET_INTERNET;
				}
			} else { // 查系统参数
				// Without extra info, the proxy is read from the preferred APN. If that query
				// finds no row, the previous field values stay.
				detectMobileNetType();
			}
			if (Logger.isDebug())
				Logger.d("checknetState :" + "netCarrier=" + mNetCarrier + ",netType=" + mNetType
						+ ",host=" + mProxyHost + ",oper=" + getOperator() + extraInfo);
		} else if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
			mNetCarrier = Define.NET_CARRIER_WIFI;
			// A wifi proxy host containing "10.0.0." is ignored. Only other hosts switch to proxy
			// mode, using the system proxy port.
			String hostPort = Proxy.getHost(mContext);
			if (Helper.isNullEmpty(hostPort)) {
				mNetType = Define.NET_INTERNET;			
			} else {
				String host = Helper.formatHost(hostPort);
				if (host.indexOf("10.0.0.") == -1) { // 10.0.0.x 形式的代理配置视为无效
					mNetType = Define.NET_PROXY;
					mProxyHost = host;
					mProxyPort = Proxy.getPort(mContext);
				} else {
					mNetType = Define.NET_INTERNET;
				}
			}
		}

		// Network types other than mobile and wifi leave the fields unchanged but still report
		// connected.
		return NET_STATUS_CONNECTED;
	}

	public static boolean waitConnect(int nDefaultApn) {
		if(MyEnvironment.BE_OMS)
			return mOmsNetManager.connectSync(nDefaultApn);
		
		final int NETWORK_TIMEOUT = 300;
		boolean bConnected = false;

		// Makes up to 301 checks, 200 ms apart, which is about 60 seconds. A DISCONN result stops
		// the loop at once, so only a network that is still connecting is waited on.
		for (int nTry = 0; nTry <= NETWORK_TIMEOUT; nTry++) {
			int nState = checkNetState();
			if (nState == NET_STATUS_CONNECTED) {
				bConnected = true;
				break;
			}

			if (nState == NET_STATUS_DISCONN)
				break;
			Helper.threadSleep(200);
		}

		return bConnected;
	}
	
	public static boolean adjustNetwork(int nApn) {
		if(MyEnvironment.BE_OMS){
			return mOmsNetManager.connectAsync(nApn);
		}
		
		boolean bChanged = true;
		
		// Wifi, or a request for any APN or a direct APN, needs no change. Only a direct mobile
		// connection that is asked for WAP switches the preferred APN, and the result is false
		// when no WAP APN exists.
		if (mNetCarrier == Define.NET_CARRIER_WIFI || nApn==Define.APN_ANY || nApn==Define.APN_NET) {
			bChanged = true;
		} else if (mNetType == Define.NET_INTERNET) {
			int apnID = getWapAPN();
			bChanged = (apnID >= 0) ? changeApn(apnID) : false;
		} else {
			bChanged = true;
		}
		
		return bChanged;
	}
	
	public static boolean isWapNet(){
		return mNetCarrier==Define.NET_CARRIER_MOBILE &&
				mNetType==Define.NET_PROXY;
		
	}
	// private ---------------------------------------------
	private static void detectMobileNetType() {
		Uri uri = Uri.parse("content://telephony/carriers/preferapn");
		String[] projection = { "proxy,port" };
		Cursor cr = mContext.getContentResolver().query(uri, projection, "current is not null", null, null);
		// Only the first row is read. The port is fixed at 80 whatever the row holds; only the
		// host comes from the APN.
		if (cr != null && cr.moveToNext()) {
			String proxy = cr.getString(0);
			if (Helper.isNullEmpty(proxy)) {
				mNetType = Define.NET_INTERNET;
			} else {
				mNetType = Define.NET_PROXY;
				mProxyHost = Helper.formatHost(proxy);
				mProxyPort = 80;
			}
		}
		if (cr != null)
			cr.close();
	}

	private static int getWapAPN() {
		int nRet = -1;
		Uri uri = Uri.parse("content://telephony/carriers");
		String[] projection = { "_id,apn,type" };
		Cursor cr = mContext.getContentResolver().query(uri, projection, "current is not null", null, null);
		String apn = "";
		String type = "";

		// Picks the first APN whose name contains "wap" and whose type does not contain "mms", and
		// returns its _id. Returns -1 when no APN qualifies.
		while (cr != null && cr.moveToNext()) {
			apn = cr.getString(1); // apn
			type = cr.getString(2);
			if (apn != null && type != null && apn.toLowerCase().indexOf("wap") != -1 &&
					type.toLowerCase().indexOf("mms") == -1)
			{
				nRet = cr.getInt(0);
				break;
			}
		}
		if (cr != null)
			cr.close();

		return nRet;
	}
	
	public static String getSC() {
		// Returns null without the SEND_SMS permission. Otherwise it returns the service centre of
		// the newest inbox message, or null when the inbox is empty.
		if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) 
			return null;
		
		String sms_center = null;
		Uri uriSms = Uri.parse("content://sms/inbox");
		Cursor c = mContext.getContentResolver()
			.query(uriSms, new String[]{"service_center"}, null, null, "date desc");
		if (c != null && c.moveToNext()) 
			sms_center = c.getString(0);
		
		if (c != null) 
			c.close();
			
		return sms_center;
	}

	private static boolean changeApn(int id) {
		boolean ret = false;
	
		ContentValues values = new ContentValues();
	    ContentResolver resolver = mContext.getContentResolver();
	
	    Uri uri = Uri.parse("content://telephony/carriers/preferapn");
	    // Points the preferred APN at the given id. The result is true whenever the follow-up
	    // query returns a cursor, whatever that cursor contains.
	    values.put("apn_id", id);
	    resolver.update(uri, values, null, null);
	
	    Cursor c = resolver.query(uri, new String[] { "name", "apn" }, "_id=" + id, null, null);
	    if (c != null) {
	        ret = true;
	        c.close();
	    }
	
	    return ret;
	}
}
