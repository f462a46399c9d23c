/*
 * Holds upgrade info and decides whether a prompt may show: yes once alertTime has passed, or when
 * it lies more than six hours ahead.
 */
package com.bravatro.weibo.model;

/**版本升级信息 */
public class Version {
	public String ver;
	public String url;
	public String des;
	/**提示下次升级的时间*/
	public long alertTime;
	/**是否已经下载*/
	public boolean downed;
	
	/**判断是否可以提示*/
	public boolean ableAlert(){
		return this.alertTime <  System.currentTimeMillis() ||
				this.alertTime-System.currentTimeMillis() > 6 * 3600000L;
	}
}
