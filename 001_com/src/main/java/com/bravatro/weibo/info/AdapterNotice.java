/*
 * Binds Notice items into rows of the shared info_style_item layout, reusing recycled rows through
 * their ViewHolderInfoStyle tag and handing avatar loading to the LoaderService.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.ViewHolderInfoStyle;

public class AdapterNotice extends ListBaseAdapter<Notice> {
	Activity mActivity;
	LayoutInflater mInflater;

	/**
	 * The activity must implement View.OnClickListener, because getView casts it to one when it
	 * wires a new row's click handlers.
	 */
	public AdapterNotice(Activity act) {
		super();
		this.mActivity = act;
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}

	@Override
	public View getView(int position, View v, ViewGroup p) {
		ViewHolderInfoStyle mHolder;
		if (v == null) {
			v = mInflater.inflate(R.layout.info_style_item, null);
			mHolder = new ViewHolderInfoStyle();
			mHolder.initView(v, (View.OnClickListener)mActivity);
		} else {
			mHolder = (ViewHolderInfoStyle)v.getTag();
		}
		
		Notice notice=getItem(position);
		mHolder.nickName.setText(notice.nickName);
		mHolder.timeAt.setText(Helper.getTimeDes(notice.timeAt));
		mHolder.infoMain.setText(notice.des);
		// The position tag lets the click handler find which notice's avatar was tapped, and it is
		// reset on every bind because recycled rows change position.
		mHolder.profile.setTag(Integer.valueOf(position));
		LoaderService.getService().drawView(mHolder.profile, notice);
		

		return v;
	}

}
