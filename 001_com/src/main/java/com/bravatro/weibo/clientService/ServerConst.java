/*
 * Holds server endpoints, SMS numbers and a friend limit as mutable static fields with built-in
 * defaults, which checkConst overrides from server-supplied XML. checkConst asks AppService for
 * the constants, saves the returned XML as ServerConst.xml under the XML path, then reads that
 * file back and replaces each field whose tag is present. Callers read the fields directly, so
 * they see defaults until a refresh succeeds.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.AppService;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 一些变化会比较频繁的配置。
 * 配置与环境配置不一样，不是一次修改永远起作用。而是
 * 加入程序的一个验证。
 * @see MyEnvironment
 *
 */
public class ServerConst {
	public static String SMS_SHARE_HOST="http://mo.videoshare.example/vs/w";
	//发表微博的接口地址,可修改
	public static String PUBLISH_URL="http://service.videoshare.example:8080/down/servlet/";;
	public static String PORTRAIT_URL="http://service.videoshare.example:8080/down/servlet/";
	
	public static int FRIEND_MAX= 50;
	public static String SINA_CMCC="1069019555610081";
	public static String SINA_UNICOM="1069019555610081";
	public static String SINA_CT="1069019555610081";
	
	/**
	 * Set only once a file was actually read, so a missing file makes the next call fetch again.
	 */
	static boolean Refreshed;
	/**
	 * Synchronized so concurrent callers cannot both fetch and write the same file.
	 */
	static synchronized public void checkConst()
	{
		if(!Refreshed)
		{
			String path=MyEnvironment.PATH_XML+"ServerConst.xml";
			AppService app=new AppService();
			boolean ok=app.loadServerConsts();
			if(ok)
			{
				FileWriter out=null;
				try {
					out=new FileWriter(path);
					out.write(app.getXml());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(out!=null) try { out.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
			// The file is read even when the fetch failed, so a copy saved by an earlier run still
			// applies.
			String xml=FileIO.readFile(path,"utf-8");
			if(xml==null) return;

			String tmp=Helper.getXmlContent(xml,"sms_share_host");
			// Each missing tag leaves that field at its current value.
			if(tmp!=null) SMS_SHARE_HOST=tmp;
			tmp=Helper.getXmlContent(xml,"setup_server");
			if(tmp!=null) PUBLISH_URL=tmp;
			tmp=Helper.getXmlContent(xml,"head_server");
			if(tmp!=null) PORTRAIT_URL=tmp;
			tmp=Helper.getXmlContent(xml,"friendlimit");
			if(tmp!=null) FRIEND_MAX=Helper.parseInteger(tmp);
			
			tmp=Helper.getXmlContent(xml,"sina_cmcc");
			if(tmp!=null) SINA_CMCC=tmp;
			tmp=Helper.getXmlContent(xml,"sina_unicom");
			if(tmp!=null) SINA_UNICOM=tmp;
			tmp=Helper.getXmlContent(xml,"sina_telecom");
			if(tmp!=null) SINA_CT=tmp;
			
			Refreshed=true;
		}
	}
}
