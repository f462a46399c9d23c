package com.bravatro.weibo.set;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.widget.ListBaseAdapter;

/**
 * Renders ParamObject rows. Rows are recycled, so each style branch sets the visibility of every
 * widget it uses.
 */
public class SetAdapter extends ListBaseAdapter<ParamObject> {
	LayoutInflater mInflater;

	public SetAdapter(Context context) {
		// Inflates with the theme context from MyEnvironment.
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// ViewHolder caches the child lookups on the row's tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.param_set_item, null);
			viewHolder = new ViewHolder();
			viewHolder.titleTv = (TextView) convertView.findViewById(R.id.title);
			viewHolder.desTv = (TextView) convertView.findViewById(R.id.des);
			viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check);
			viewHolder.selValue = (TextView) convertView.findViewById(R.id.sel_value);
			viewHolder.enterInto = (ImageView) convertView.findViewById(R.id.enter_into);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ParamObject object  = getItem(position);
		viewHolder.titleTv.setText(object.title);
		// A null des hides the line, so text from a recycled row is not left showing.
		if (object.des != null) {
			viewHolder.desTv.setText(object.des);
			viewHolder.desTv.setVisibility(View.VISIBLE);
		} else {
			viewHolder.desTv.setVisibility(View.GONE);
		}
		if (object.style == ParamObject.STYLE_CHECK) {
			// A check row is shown on only when value is exactly 1.
			viewHolder.checkBox.setSelected(object.value == 1);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.enterInto.setVisibility(View.GONE);
			viewHolder.selValue.setVisibility(View.GONE);
		} else if (object.style == ParamObject.STYLE_INTO_SINGLE) {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.selValue.setVisibility(View.VISIBLE);
			// Shows the label at valueIndex, so items must cover that index.
			viewHolder.selValue.setText(object.items[object.valueIndex]);
			viewHolder.enterInto.setVisibility(View.VISIBLE);
		} else if (object.style == ParamObject.STYLE_INTO_MULTI) {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.selValue.setVisibility(View.GONE);
			viewHolder.enterInto.setVisibility(View.VISIBLE);
		} else if (object.style == ParamObject.STYLE_CLICK) {
			viewHolder.checkBox.setVisibility(View.GONE);
			viewHolder.enterInto.setVisibility(View.GONE);
			viewHolder.selValue.setVisibility(View.GONE);
		}
		return convertView;
	}

}
