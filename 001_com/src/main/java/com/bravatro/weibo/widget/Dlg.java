/*
 * A Dialog using the DlgStyle theme whose content is the layout resource given to the constructor,
 * set when the dialog is first created.
 */
package com.bravatro.weibo.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.bravatro.weibo.R;

/**
 * customize a dialog;
 * */
public class Dlg extends Dialog {

	int mLayoutRes;

	public Dlg(Context context,int layoutRes) {
		super(context,R.style.DlgStyle);
		mLayoutRes = layoutRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(mLayoutRes);
	}
	

}
