package com.bravatro.weibo.set;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Child views of one param_set_item row, stored as the row's tag by SetAdapter.
 */
public class ViewHolder {
	public TextView titleTv, desTv, selValue;
	public ImageView checkBox, enterInto;

}
