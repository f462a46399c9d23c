/*
 * Runs one server request and keeps its raw response XML, error code and error description for the
 * owning service to read. Both invoke methods append either the user token or the IMEI to the URL,
 * and treat a value element of "ok" as success. On a first not-logged-in reply they log in again
 * from saved credentials and retry once. On other failures they record the server's code and
 * description, or a fixed network message when offline.
 */
package com.bravatro.weibo.service;

import android.app.Activity;
import android.content.Intent;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.DlgAlertAct;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.HttpClientManager;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.common.vlk_code;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.store.LoginUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GenericService
{
	HttpClientManager client;
	/**
	 * Cleared before the first auto-login attempt, so each instance retries at most once even
	 * through the recursive invoke.
	 */
	public boolean processAutoLogin = true;
	boolean isLoginService;//标志是否为登录服务 如果是登录服务 则不需要传user_tocken
	
	String xml,errDes,errCode;
	boolean encry;
	/**
	 * POST参数：token，post内容摘要
	 * @param url
	 * @param content
	 * @return
	 */
	public boolean invoke(String url,String content, byte[] media) {
		client = new HttpClientManager();
		client.setPostData(content,media);
		//在get url上添加token
		String s;
		//拼接user_tocken参数
		if(CacheService.logined() && !isLoginService){//如果已经登录并且不是登录服务 则在参数上加token
			// The URL is expected to already carry a query part, since parameters are always
			// joined with "&".
			s=new StringBuilder(url).append("&").append(ConstService.ELE_USER_TOKEN)
				.append("=").append(CacheService.getToken()).toString();
		}else{
			if(url.indexOf("imei=")==-1){//如果url上没有添加imei参数 则添加 
				s=new StringBuilder(url).append("&imei=").append(URLEncoder.encode(SkinDef.IMEI)).toString();
			}
			else s=url;
		}
		// Encryption runs after the token or IMEI is added, so those parameters end up inside
		// vdata too.
		if(encry){
			s=encry(s);
		}

		xml = client.requestUrl(s);
		if (ConstService.RET_SUCCESS.equals(Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE)))
		{
			return true;
		}
		if (xml!=null && Logger.isErr())
		{
			Logger.e("request url="+url);
			if (content!=null) {
				Logger.e(content);
			}
			Logger.e(xml);
		}

		//第一次收到40024,尝试自动登录,一次.
		if (xml!=null &&
				ConstService.RET_NOT_LOGIN.equals(Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE))
				&& processAutoLogin) {
			processAutoLogin  = false;
			if (login()) {
				// The retry rebuilds the client and URL, picking up the token cached by login.
				return invoke(url, content,media);
			}
		}
		
		
		if (NetManager.checkNetWork())
		{
			errDes = Helper.getXmlContent(xml, ConstService.ELE_RET_DES);
			errCode= Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE);
			//登陆失败,弹出框.
			if(ConstService.RET_NOT_LOGIN.equals(errCode)){
				errDes=null;
				alertConfirmLogin();
			}
		}
		else
		{
			// errCode is not set on this branch, so it keeps its earlier value.
			errDes = "呀，网络好像有问题，再试试吧";
		}
		return false;
	}
	/**
	 * 触发加密
	 */
	public void setEncry() {
		encry=true;
	}
	/**
	 * 加密参数，设置：radomIndex:vlk&query&vlk<br>
	 * @param url
	 * @return
	 */
	private String encry(String url) {
		// Expects a '?' in the URL; everything after it is wrapped as a time-derived character,
		// "vlk&", the query and "&vlk", encoded with vlk_code, and sent as the single vdata
		// parameter.
		String t=url;
		int idx=t.indexOf('?');
		StringBuilder buf =new StringBuilder();
		buf.append((char)(System.currentTimeMillis()%125)).append("vlk&");
		buf.append(t.substring(idx+1)).append("&vlk");
		try {
			vlk_code en =new vlk_code();
			t=new StringBuilder(t.substring(0, idx)).append("?vdata=")
			.append(URLEncoder.encode(en.encode(buf.toString().getBytes("utf-8")))).toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return t;
	}
	/**
	 * POST参数：key=value&key2=value2格式，内容自动utf8
	 * 不内容进行urlencode，需要传入者encode好.
	 * @param url
	 * @param content
	 * @return
	 */
	public boolean invoke(String url,String content) {
		client = new HttpClientManager();
		// This variant sends content as a form body and checks CacheService.User_token directly;
		// it ignores isLoginService and encry.
		client.set(null, "Content-Type:application/x-www-form-urlencoded");
		client.setPostData(content,null);

		//如果已经有user token,用token
		String s;
		if (CacheService.User_token !=null) {
			s=new StringBuilder(url).append("&").append(ConstService.ELE_USER_TOKEN)
				.append("=").append(CacheService.User_token).toString();
		}

		else{
			//否则用IMEI作为替代 可能没tocken或者还没登陆
			s=new StringBuilder(url).append("&imei=").append(URLEncoder.encode(SkinDef.IMEI)).toString();
		}
		xml = client.requestUrl(s);
		if (ConstService.RET_SUCCESS.equals(Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE)))
		{
			return true;
		}

		if (xml!=null && Logger.isErr())
		{
			Logger.e("request url="+url);
			if (content!=null) {
				Logger.e(content);
			}
			Logger.e(xml);
		}

		//第一次收到40024,尝试自动登录,一次.
		if (xml!=null &&
				ConstService.RET_NOT_LOGIN.equals(Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE))
				&& processAutoLogin) {
			processAutoLogin  = false;
			if (login()) {
				return invoke(url, content);
			}
		}


		if (NetManager.checkNetWork())
		{
			errDes = Helper.getXmlContent(xml, ConstService.ELE_RET_DES);
			errCode= Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE);
			//登陆失败,弹出框.
			if(ConstService.RET_NOT_LOGIN.equals(errCode)){
				errDes=null;
				alertConfirmLogin();
			}
		}
		else
		{
			errDes = "呀，网络好像有问题，再试试吧";
		}
		return false;
	}
	/**
	 * 自动登录，会保存进来的user到缓存.
	 * @return true登录成功，
	 */
	private boolean login() {
		String[] colon = Prefers.getPrefers().getLoginAccount();
		// Index 0 and 1 of the saved account must both be present; index 2 is passed to login as
		// is.
		if (colon[0]==null||colon[1]==null)
		{
			return false;
		}
		UserService loginService = new UserService();
		LoginUser u =loginService.login(colon[0],colon[1],colon[2]);
		if(u!=null){//登录成功
			CacheService.getService().cacheUser(u);
			return true;
		}
		//登陆失败
		else if (loginService.getErrCode()!=null && !ConstService.RET_SUCCESS.equals(loginService.getErrCode()))
		{//服务器返回了错误码才删除密码，有可能是弱网络而已，别太快删除密码.
			Prefers.getPrefers().setValue("Pass", null);
		}
		return false;
	}

	/**
	 * 弹出输入密码对话框.
	 */
	private  void alertConfirmLogin() {
		Activity a = BaseFrameUser.getTopActivity();
		if (a==null)
			return;
		Intent i = new Intent(a,DlgAlertAct.class)
		.putExtra("Type", 1);
		a.startActivity(i);
	}

	/**
	 * 安全返回结果，
	 * @return
	 */
	public String getXml() {
		return xml;
	}
	/**
	 * 处理网络链接中断事件
	 */
	public void requestStop() {
		if (client!=null)
			client.requestStop();
	}

	public String getErrDes() {
		return errDes;
	}

	public String getErrCode() {
		return errCode;
	}
	/**
	 * 添加分页信息<br>
	 * @param request
	 * @param rowStart 如果非fetchMore, rowStart传0
	 */
	public static int  addPagination(StringBuilder request, int rowStart) {
		//每页24条，非整页时从第一页重新取
		if (rowStart %24 ==0) {
			// Pages hold 24 rows; a multiple of 24 asks for the next page, e.g. 48 gives
			// page=3&count=24 and returns 48 unchanged.
			request.append("&page=").append(rowStart /24+1).append("&count=").append(24);
		}
		else {
			// Otherwise it refetches from page 1 up to the next page boundary, e.g. 30 gives
			// page=1&count=72 and returns 0 so the list is rebuilt from the start.
			request.append("&page=1").append("&count=").append((rowStart /24+2)*24);
			rowStart = 0;
		}
		return rowStart;

	}
}
