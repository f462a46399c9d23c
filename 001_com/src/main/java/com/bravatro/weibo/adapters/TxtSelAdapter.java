/*
 * Shows each string in the list as a plain TextView built in code. The view gets 14 dp of padding
 * on every side except the right, and the base text color.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class TxtSelAdapter extends ListBaseAdapter<String> {

	int padding;
	int txtColor;

	Activity mActivity;
	View.OnClickListener mClickListener;

	public TxtSelAdapter(Activity activity) {
		mActivity = activity;
		padding = AppHelper.dip2px(14);
		txtColor = MyEnvironment.getColor(R.color.base);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(mActivity);
			view.setPadding(padding, padding, 0, padding);
			view.setTextColor(txtColor);
			// The listener, the selector background and the shared id are applied only when a view
			// is created and a listener is already set. setClickListener must therefore be called
			// before the list builds its rows.
			if (mClickListener != null) {
				view.setOnClickListener(mClickListener);
				view.setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.list_item_selector));
				view.setId(R.id.txt_sel_common);
			}
		}
		view.setText(getItem(position));
		return view;
	}

	/**
	 * 设置item的全局点击事件,
	 * 使用view.getText()获取item文字.
	 */
	public void setClickListener(View.OnClickListener clickListener) {
		this.mClickListener = clickListener;
	}
}
