/*
 * Issues app-level server calls (upgrade check, server constants, event log, ads), each through a
 * fresh GenericService kept in genericService, so getXml and the error getters report the last
 * call. Separately, lbsGoogle estimates the device position: it joins Wi-Fi scan and cell tower
 * fragments into a JSON request, posts it with its own HttpClientManager, and reads latitude and
 * longitude from the reply.
 */
package com.bravatro.weibo.service;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.HttpClientManager;

import java.net.URLEncoder;
import java.util.List;

public class AppService extends AbstractService
{
	/**
	 * 检查升级信息
	 */
	public boolean checkUpgradeInfo() {
		StringBuilder sBuilder= new StringBuilder(ConstService.SER_URL).append("applicationUpdate.do?")
			.append("cpId=").append(SkinDef.APP_CP)
			.append("&client=").append(URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER));

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null,null);
	}
	public boolean loadServerConsts() {
		StringBuilder sBuilder= new StringBuilder(ConstService.SER_URL).append("oTimelineAction!serverConst.do?");

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null,null);
	}

	/**
	 * The result of invoke is ignored, so a failed log call shows only through the error getters.
	 */
	public void putLog(int act, String des) {
		StringBuilder sBuilder= new StringBuilder(ConstService.SER_URL).append("putEventLog.do?")
			.append("act=").append(act)
			.append("&des=").append(URLEncoder.encode(des));

		genericService = new GenericService();
		genericService.invoke(sBuilder.toString(), null,null);
	}

	/**
	 * 加载广告
	 */
	public boolean loadAds() {
		StringBuilder sBuilder= new StringBuilder(ConstService.SER_URL)
			.append("oSquareAction!loadAd.do?")
			.append("cpId=").append(SkinDef.APP_CP)
			.append("&client=").append(URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER));

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null,null);
	}


	/**
	 * 触发google地点查询
	 * @param context
	 * @return
	 */
	public Location lbsGoogle(Context context)
	{
		StringBuilder sBuilder = new StringBuilder();
		// Each fragment is either empty or ends with a comma, so the body stays a valid object
		// whichever are missing; version goes last with no comma.
		sBuilder.append("{")
		.append(addWifiInfo(context))
		.append("\"host\":\"maps.google.com\",")
		.append(addGsmInfo(context))
		.append("\"version\":\"1.1.0\"")
		.append("}");

		//经纬度
		client = new HttpClientManager();
		client.setPostData(sBuilder.toString(), null);
		String xml = client.requestUrl("http://www.google.com/loc/json");
		// A Location is returned only when the reply has both latitude and longitude; a failed
		// request or a missing key yields null.
		if (xml!=null) {
			String la = Helper.getJsonValue(xml, "latitude");
			String lg = Helper.getJsonValue(xml, "longitude");
			if (la!=null&&lg!=null)
			{
				Location l = new Location("maps.google");
				l.setLatitude(Double.parseDouble(la));
				l.setLongitude(Double.parseDouble(lg));
				return l;
			}
		}
		return null;
	}
	/**
	 * 返回wifi发射站信息
	 * @param context
	 * @return
	 */
	private String addWifiInfo(Context context)
	{
		StringBuilder sBuilder = new StringBuilder();
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null && wifiMgr.isWifiEnabled())
		{
			//wifi信息
			List<ScanResult> ls = wifiMgr.getScanResults();
			if (ls!=null && ls.size()!=0)
			{
				sBuilder.append("\"wifi_towers\":[");
				//最多取10个
				int size = 0;
				for(ScanResult sr:ls)
				{
					sBuilder.append("{\"mac_address\":\"").append(sr.BSSID).append("\","
							+ "\"ssid\":\"").append(sr.SSID).append("\"},");
					// size counts towers already appended, so the loop stops after the tenth; a
					// list of 15 scan results gives 10 entries.
					if (++size>9) break;
				}
				if (size > 0)
				{//吃掉最后一个逗号
					// Drops the comma after the last tower object so the array closes cleanly.
					sBuilder.setLength(sBuilder.length()-1);
				}
				sBuilder.append("],");
			}
		}
		return sBuilder.toString();
	}

	/** 添加gsm,或者cdma基站数据.
	 * @param context
	 * @return .
	 */
	private String addGsmInfo(Context context) {
		StringBuilder sBuilder = new StringBuilder();
		//相关基站信息
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm!=null)
		{
			String operator = tm.getNetworkOperator();
			CellLocation cl = tm.getCellLocation();
			// Only a 5-digit numeric operator code is used: the first three digits are the country
			// code and the last two the network code, so "31026" gives 310 and 26; six-digit
			// operator codes produce no cell fragment.
			if (operator!=null && operator.length()==5 && Helper.isInteger(operator)
					&& cl!=null)
			{
				sBuilder.append("\"cell_towers\":[{")
				.append("\"mobile_network_code\":").append(operator.substring(3)).append(",")
				.append("\"mobile_country_code\":").append(operator.substring(0, 3)).append(",");
				if (cl instanceof GsmCellLocation )
				{
					GsmCellLocation loc = (GsmCellLocation) cl;
					sBuilder.append("\"location_area_code\":").append(loc.getLac()).append(",")
					.append("\"cell_id\":").append(loc.getCid());
				}
				else
				{
					// Any cell location that is not GSM is handled as CDMA, with network id and
					// base station id standing in for area code and cell id.
					CdmaCellLocation loc = (CdmaCellLocation) cl;
					sBuilder.append("\"location_area_code\":").append(loc.getNetworkId()).append(",")
					.append("\"cell_id\":").append(loc.getBaseStationId());
				}
				sBuilder.append("}],");
				sBuilder.append("\"radio_type\":\"").append(
						cl instanceof GsmCellLocation ? "gsm" : "cdma")
						.append("\",");
			}
		}
		return sBuilder.toString();

	}
}
