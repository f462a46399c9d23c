/*
 * Caches the profile image and three text views of one list row so a recycled row can be rebound
 * without new lookups.
 */
package com.bravatro.weibo.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;

public class ViewHolderInfoStyle
{
	public ImageView profile;
	public TextView nickName;
	public TextView infoMain;
	public TextView timeAt;
	public void initView(View convertView, View.OnClickListener listener)
	{
		profile = (ImageView) convertView.findViewById(R.id.profile);
		profile.setOnClickListener(listener);
		nickName = (TextView) convertView.findViewById(R.id.nick_name);
		timeAt = (TextView) convertView.findViewById(R.id.time_at);
		infoMain = (TextView) convertView.findViewById(R.id.info_main);
		// Storing the holder as the tag lets getTag() return it when the row view is reused.
		convertView.setTag(this);
	}
}
