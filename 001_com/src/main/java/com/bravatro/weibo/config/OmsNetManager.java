/*
 * Handles connectivity on OMS devices by asking the platform's ConnectByAp helper to bring up an
 * internet or WAP APN. It writes the outcome into NetManager's static fields. connect stores the
 * APN type that last succeeded in mCurApnType, and later attempts try that type first.
 * connectAsync runs its attempts on a BootNetThread. While that thread is alive, checkNetState
 * reports connecting and connectSync waits for it to end.
 */
package com.bravatro.weibo.config;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bravatro.weibo.common.Helper;

import oms.dataconnection.helper.v15.ConnectByAp;

public class OmsNetManager {
	final int TIME_OUT_MILLS = 20000;
	final String APN_TYPE_INTERNET = "internet";
	final String APN_TYPE_WAP = "wap";
	
	Context mContext;
	Thread mBootThread;
	boolean mNetOk;
	ConnectByAp mConnectHelper;
	
	String mCurApnType = APN_TYPE_INTERNET;
	public OmsNetManager(Context context) {
		mContext = context;
		mConnectHelper = new ConnectByAp(mContext);
	}
	
	public int checkNetState() {
		int iState =  NetManager.NET_STATUS_CONNECTED;
		
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled()){
			NetManager.mNetCarrier = Define.NET_CARRIER_WIFI;
			NetManager.mNetType = Define.NET_INTERNET;
		}else if(Helper.isActive(mBootThread)){
			iState = NetManager.NET_STATUS_CONNING;
		}else if(connect(mCurApnType,100)){
			if(mCurApnType.equals(APN_TYPE_INTERNET)){
				NetManager.mNetType = Define.NET_INTERNET;
			}else{
				NetManager.mNetType = Define.NET_PROXY;
				NetManager. mProxyHost = "10.0.0.172";
				NetManager. mProxyPort = 80;
			}
			NetManager.mNetCarrier = Define.NET_CARRIER_MOBILE;
		}else{
			iState = NetManager.NET_STATUS_DISCONN;
		}
		return iState;
	}
	
	public boolean connectSync(int nDefaultApn) {
		boolean bok = false;
		
		// Waits for any background attempt to finish, so two connects do not overlap.
		while(Helper.isActive(mBootThread)){
			Helper.threadSleep(100);
		}
		
		// The preferred type is tried first and the other type after it, each with a 20 s limit,
		// so one call can take about 40 s. On success, checkNetState refreshes NetManager's
		// fields.
		if(nDefaultApn == Define.APN_WAP){
				bok = connect(APN_TYPE_WAP, TIME_OUT_MILLS);
				if(!bok)
					bok = connect(APN_TYPE_INTERNET, TIME_OUT_MILLS);
					
		}else if(nDefaultApn == Define.APN_NET){
				bok = connect(APN_TYPE_INTERNET, TIME_OUT_MILLS);
				if(!bok)
					bok = connect(APN_TYPE_WAP, TIME_OUT_MILLS);				
		}else{
				bok = connect(mCurApnType, TIME_OUT_MILLS);
				if(!bok){
					String oppoApn = mCurApnType == APN_TYPE_INTERNET ?
							APN_TYPE_WAP:APN_TYPE_INTERNET;
					bok = connect(oppoApn, TIME_OUT_MILLS);
				}
		}
		
		if(bok){
			checkNetState();
		}		

		return bok;
	}
	
	public boolean connectAsync(int nDefaultApn) {
		// Starts a thread only when none is alive, and returns true at once without waiting for
		// the result.
		if(!Helper.isActive(mBootThread)){
			if(nDefaultApn == Define.APN_WAP)
					mBootThread = new BootNetThread(new String[]{APN_TYPE_WAP,APN_TYPE_INTERNET});	
			else if(nDefaultApn == Define.APN_NET)
					mBootThread = new BootNetThread(new String[]{APN_TYPE_INTERNET,APN_TYPE_WAP});	
			else
				mBootThread = new BootNetThread(new String[]{mCurApnType,
						mCurApnType==APN_TYPE_INTERNET? APN_TYPE_WAP:APN_TYPE_INTERNET});
			
			mBootThread.start();
		}
		return true;
	}
	
	
	
	private boolean connect(String apnType,long timeMills){
		boolean ok = false;
		mConnectHelper.mNetInterface = null;
		if (mConnectHelper.connect(apnType, timeMills)) {
			ok = true;
			// The type is remembered only on success, so a failed attempt keeps the previous type.
			mCurApnType = apnType;
		}
		return ok;
	}
	
	private class BootNetThread extends Thread{
		String[] mApnTypes;
		public BootNetThread(String[]apnTypes ) {
			mApnTypes = apnTypes;
		}
		
		@Override
		public void run() {
			for(int i = 0; i< mApnTypes.length;i++){
				mNetOk = connect(mApnTypes[i],TIME_OUT_MILLS);
				if(mNetOk)
					break;
			}	
			// Cleared once the attempts end; by then mNetOk holds the result of the last attempt.
			mBootThread = null;
		}
		
	}
}
