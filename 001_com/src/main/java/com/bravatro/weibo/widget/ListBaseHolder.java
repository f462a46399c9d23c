/*
 * Holds a list row's title, description, icon and image views in public fields for an adapter to
 * fill.
 */
package com.bravatro.weibo.widget;

import android.widget.ImageView;
import android.widget.TextView;

public class ListBaseHolder {

	public TextView mTitle,mDes;
	public ImageView mIcon,mImg;

}
