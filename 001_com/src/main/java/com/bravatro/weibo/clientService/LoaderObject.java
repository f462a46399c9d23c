/*
 * Carries one image request from LoaderService's queue to LoadImgHandler. The fields are filled in
 * stages, and clone lets several views share the result of one load.
 */
package com.bravatro.weibo.clientService;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 一个排队的图片加载: LoaderService填写,完成后经LoadImgHandler(消息200)绘制到view.
 */
class LoaderObject implements Cloneable {
	int imageUseType;// LoaderService.IMAGE_TYPE_*
	String url;
	String key;
	String path;// 本地文件,加入队列时确定
	boolean exist;// 本地文件已存在
	Drawable drawable;
	View view;// 分发时指定: ImageView, 广场为ImageSwitcher
	Object origin;// SquareItem或ModelVideo

	LoaderObject(int imageUseType, String url, String key) {
		this.imageUseType = imageUseType;
		this.url = url;
		this.key = key;
	}

	/**
	 * 浅复制,每个等待同一key的view各得一份; 失败返回null.
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone copies shallowly, so the copies share one Drawable and origin. Setting
			// view on one copy leaves the others unchanged.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Never reached, since the class implements Cloneable.
			return null;
		}
	}
}
