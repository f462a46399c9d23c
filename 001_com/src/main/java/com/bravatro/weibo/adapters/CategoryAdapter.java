/*
 * Binds Category items into listview_item_layout rows. Each row's views are cached in a
 * ListBaseHolder stored as the row's tag, so recycled rows skip findViewById. The icon comes from
 * the bundled resource in iconRes, or from LoaderService drawing into the row's ImageView when
 * iconRes is -1. No footer view is passed to setView.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.ListBaseHolder;

/**
 * One row per category or ranking: its icon (a local resource, or loaded from iconUrl) and name.
 */
public class CategoryAdapter extends ListBaseAdapter<Category> {
	LayoutInflater mInflater;

	public CategoryAdapter(Activity activity, ListView listView) {
		mInflater = LayoutInflater.from(activity);
		setView(listView, null, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListBaseHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_layout, null);
			holder = new ListBaseHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.mTitle = (TextView) convertView.findViewById(R.id.item_title);
			// The holder is stored in the tag so that the else branch below can reuse it when the
			// row is recycled.
			convertView.setTag(holder);
		} else
			holder = (ListBaseHolder) convertView.getTag();

		Category cat = getItem(position);
		holder.mTitle.setText(cat.name);
		// -1 means there is no bundled icon; any other value is used directly as a drawable
		// resource id.
		if (cat.iconRes != -1)
			holder.mIcon.setImageResource(cat.iconRes);
		else
			LoaderService.getService().drawView(holder.mIcon, cat);
		return convertView;
	}
}
