package com.bravatro.weibo.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravatro.weibo.R;

/**
 * A single-choice list that shows itself with one row checked. A tap hands the row index and the
 * dialog to the listener, which closes it.
 */
public class AlertDlgChoice implements AdapterView.OnItemClickListener {
	Dlg mDlg;
	DialogInterface.OnClickListener mListener;

	public AlertDlgChoice(Context ctx, String[] items, int checkedIndex, DialogInterface.OnClickListener l) {
		mListener = l;
		mDlg = new Dlg(ctx, R.layout.alert_dlg_sel);
		mDlg.show();
		mDlg.findViewById(R.id.title).setVisibility(View.GONE);
		ListView list = (ListView) mDlg.findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(ctx, R.layout.alert_dlg_list_single, items));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(checkedIndex, true);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mListener.onClick(mDlg, position);
	}
}
