/*
 * Sets the title and fills the list from items; on a tap it passes the dialog and the row index to
 * the listener, then dismisses the dialog itself.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * A titled list that shows itself; a tap hands the row index to the listener and closes the
 * dialog.
 */
public class AlertDlgSel implements AdapterView.OnItemClickListener {
	Dlg mDlg;
	DialogInterface.OnClickListener mListener;

	public AlertDlgSel(Context ctx, String title, String[] items, DialogInterface.OnClickListener l) {
		mListener = l;
		mDlg = new Dlg(ctx, R.layout.alert_dlg_sel);
		mDlg.show();
		((TextView) mDlg.findViewById(R.id.title)).setText(title);
		ListView list = (ListView) mDlg.findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(ctx, R.layout.alert_dlg_list_sel, items));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener runs before dismiss, so it is handed a dialog that is still showing.
		mListener.onClick(mDlg, position);
		mDlg.dismiss();
	}
}
