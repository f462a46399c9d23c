/*
 * Base for the service classes, which keep the last GenericService they ran and read its response
 * XML, error code and description through it; errDes is only a fallback when that delegate has no
 * description.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.common.HttpClientManager;

public abstract class AbstractService implements Service
{
	HttpClientManager client;
	String errDes;
	//标识当前列表的index,当用作列表服务时有效
	int rowStartIndex;
	GenericService genericService;


	public void requestStop() {
		if(genericService!=null) genericService.requestStop();
		if(client!=null) client.requestStop();
	}
	public String getXml() {
		return genericService!=null?genericService.getXml():null;
	}

	public String getErrDes() {
		return genericService!=null && genericService.getErrDes()!=null ?
				genericService.getErrDes():errDes;
	}

	public String getErrCode() {
		return genericService!=null?genericService.getErrCode():null;
	}

	@Override
	public boolean isServerErr() {
		return genericService!=null?(genericService.getErrCode()!=null):false;
	}
	/**
	 * 重写这个方法来处理列表服务
	 * @return
	 */
	@Override
	public boolean listAfresh(){
		// True when the list was requested from its first row, so observers clear it rather than
		// append.
		return rowStartIndex==0;
	}
}
