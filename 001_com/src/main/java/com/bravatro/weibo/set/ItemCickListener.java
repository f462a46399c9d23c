package com.bravatro.weibo.set;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.Prefers;

/**
 * Applies a row click. Check rows and single-choice rows are saved as soon as they change;
 * multi-choice rows are saved when the dialog button is pressed. changed is never reset here, so
 * it means a row was touched at least once.
 */
public class ItemCickListener {
	public boolean changed;

	public void onClick(final ParamObject paramObject, final View v, Context context) {
		if (paramObject.style == ParamObject.STYLE_CHECK) {
			ImageView checkBox = (ImageView) v.findViewById(R.id.check);
			checkBox.setSelected(!checkBox.isSelected());
			// Stores 1 or 0, matching SetAdapter's value == 1 test.
			paramObject.value = checkBox.isSelected()?1:0;
			Prefers.getPrefers().setValue(paramObject.key, paramObject.value);
			changed = true;
		} else if (paramObject.style == ParamObject.STYLE_INTO_SINGLE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog dialog = builder.setSingleChoiceItems(paramObject.items, paramObject.valueIndex, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							paramObject.valueIndex = which;
							// Rows with a null key keep the choice only in valueIndex, for their
							// owner to read later. Otherwise the mapped valueArr entry is saved,
							// not the position.
							if (paramObject.key != null)
								Prefers.getPrefers().setValue(paramObject.key, paramObject.valueArr[which]);
							dialog.dismiss();
							// Updates the clicked row's text directly instead of refreshing the
							// adapter.
							TextView textView = (TextView) v.findViewById(R.id.sel_value);
							textView.setText(paramObject.items[paramObject.valueIndex]);
							changed = true;
						}
					})
			.setTitle(paramObject.title)
			.setNeutralButton("取 消", null)
			.create();
			dialog.show();
		} else if (paramObject.style == ParamObject.STYLE_INTO_MULTI) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog dialog = builder.setMultiChoiceItems(paramObject.items, paramObject.checkItems, 
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// checkItems changes with every tick, before the button is pressed.
							paramObject.checkItems[which] = isChecked;
						}
					})
			.setTitle(paramObject.title)
			.setNeutralButton("确 定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int options = 0;
					// ORs the values of the checked entries. Checking 32 and 2 saves 34; nothing
					// checked saves 0.
					for (int i = paramObject.checkItems.length -1; i > -1; i--) {
						if (paramObject.checkItems[i])
							options |= paramObject.valueArr[i];
					}
					if (paramObject.key != null)
						Prefers.getPrefers().setValue(paramObject.key, options);
					changed = true;
				}})
			.create();
			dialog.show();
		}
	
	}
}
