/*
 * Plain data for one advertisement: its landing page, logo image URLs, title, description, topic
 * and banner setting.
 */
package com.bravatro.weibo.model;

public class AdItem {
	public String url;// 广告展示页面
	public String logoMini;// 最小的图
	public String logoHeadUrl;
	public String logoBodyUrl;
	public String title; //广告标题
	public String des;
	public String topic;
	public String topicID;
	public int bannerShow;
	public int id;
}
