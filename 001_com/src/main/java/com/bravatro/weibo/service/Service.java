package com.bravatro.weibo.service;

public interface Service 
{
	/**
	 * 中断连接
	 */
	public void requestStop();
	/**
	 * 服务器返回内容，用于提取分页信息
	 * @return
	 */
	public String getXml();
	/**
	 * 失败时取错误提示
	 * @return
	 */
	public String getErrDes();
	/**
	 * 服务器返回 非ok
	 * @return
	 */
	public boolean isServerErr();
	/**
	 * 获取错误码
	 */
	public String getErrCode();
	/**
	 * 设置列表是否为重取，如果true,观察者将清空列表; 否则添加到列表后
	 * @return
	 */
	public boolean listAfresh();
}
