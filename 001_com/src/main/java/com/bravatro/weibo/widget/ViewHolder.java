package com.bravatro.weibo.widget;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

	/** One comment row: nick, time, text and the reply button. */
	public static class ViewHolderComment {
		public TextView nickName;
		public TextView info;
		public TextView infoMain;
		public ImageView comment_reply;
	}
}
