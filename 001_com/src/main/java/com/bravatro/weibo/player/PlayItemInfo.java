/*
 * Holds a title and a play URL; it is Serializable so getBundle can store it under the key
 * "PlayItemInfo".
 */
package com.bravatro.weibo.player;

import android.os.Bundle;

import java.io.Serializable;

public class PlayItemInfo implements Serializable {
	private static final long serialVersionUID = -9161753227334835786L;
	String mTitle, mUrl;

	public PlayItemInfo(String title, String playUrl) {
		this.mTitle = title == null ? "未知" : title.trim();
		this.mUrl = playUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * A URL is valid only when it is non-null and longer than five characters.
	 */
	public boolean isValid() {
		return mUrl != null && mUrl.length() > 5;
	}

	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putSerializable("PlayItemInfo", this);
		return b;
	}

}
