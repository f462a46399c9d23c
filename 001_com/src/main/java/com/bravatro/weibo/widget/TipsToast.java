package com.bravatro.weibo.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;

/**
 * A short tip shown just below a field; text, or the string textRes when text is null.
 */
public class TipsToast {

	public static void show(Context ctx, View anchor, int textRes, String text) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.toast_tips, null);
		TextView tv = (TextView) view.findViewById(R.id.toast_title);
		if (text != null)
			tv.setText(text);
		else
			tv.setText(textRes);
		Toast toast = new Toast(ctx);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		toast.setGravity(Gravity.LEFT | Gravity.TOP, loc[0], loc[1] + anchor.getHeight());
		toast.show();
	}
}
