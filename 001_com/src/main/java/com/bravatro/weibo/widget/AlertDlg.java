package com.bravatro.weibo.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * A confirm dialog that shows itself: a message, an optional description, OK and Cancel. A
 * button runs its listener and then closes the dialog; Cancel without a listener only closes it.
 */
public class AlertDlg implements View.OnClickListener {
	Dlg mDlg;
	Button mOk, mCancel;
	View.OnClickListener mListenerOk, mListenerCancel;

	public AlertDlg(Context ctx, String message) {
		mDlg = new Dlg(ctx, R.layout.alert_dlg);
		mDlg.show();
		((TextView) mDlg.findViewById(R.id.title)).setText(message);
		mOk = (Button) mDlg.findViewById(R.id.sure);
		mOk.setOnClickListener(this);
		mCancel = (Button) mDlg.findViewById(R.id.cancel);
		mCancel.setOnClickListener(this);
	}

	public AlertDlg setOk(String text, View.OnClickListener l) {
		mOk.setText(text);
		mListenerOk = l;
		return this;
	}

	public AlertDlg setCancel(String text, View.OnClickListener l) {
		mCancel.setText(text);
		mListenerCancel = l;
		return this;
	}

	public AlertDlg setDes(String text) {
		TextView des = (TextView) mDlg.findViewById(R.id.des);
		des.setText(text);
		des.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDlg setOkBackground(int drawableRes) {
		mOk.setBackgroundResource(drawableRes);
		return this;
	}

	@Override
	public void onClick(View v) {
		View.OnClickListener l = v == mOk ? mListenerOk : mListenerCancel;
		if (l != null)
			l.onClick(v);
		mDlg.dismiss();
	}
}
