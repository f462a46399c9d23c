/*
 * The dialog works in two stages, tracked by mProvince. While it is null the list shows provinces,
 * and a tap loads that province's cities and puts its name in the title. After that, a tap on a
 * city writes the answer and closes the dialog. provinceCity needs room for two entries and is
 * written only on a city tap, so it stays untouched until a city is picked.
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
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.parser.AreaHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.store.AreaDB;

/**
 * Picks a province, then one of its cities, from the Area table; the table is filled from the
 * asset area.xml the first time it is empty. On a city tap provinceCity gets {province, city},
 * the listener runs and the dialog closes.
 */
public class AlertDlgCity implements AdapterView.OnItemClickListener {
	Dlg mDlg;
	String[] mProvinceCity;
	String mProvince;
	DialogInterface.OnClickListener mListener;
	ListView mList;
	TextView mTitle;
	AreaDB mAreaDB = new AreaDB();

	public AlertDlgCity(Context ctx, String[] provinceCity, DialogInterface.OnClickListener l) {
		mProvinceCity = provinceCity;
		mListener = l;
		mDlg = new Dlg(ctx, R.layout.alert_dlg_sel);
		mDlg.show();
		mTitle = (TextView) mDlg.findViewById(R.id.title);
		mTitle.setText("选择省份");
		mList = (ListView) mDlg.findViewById(android.R.id.list);
		mList.setOnItemClickListener(this);
		String[] provinces = mAreaDB.getProvinces();
		// Only an empty, non-null province list triggers the import. If parsing fails nothing is
		// inserted and the re-read list stays empty; a null list simply shows no rows.
		if (provinces != null && provinces.length == 0) {
			AreaHandler handler = new AreaHandler();
			if (ParserFactory.parse(Helper.readAsset("area.xml"), handler))
				mAreaDB.insert(handler.getValues());
			provinces = mAreaDB.getProvinces();
		}
		showItems(provinces);
	}

	private void showItems(String[] items) {
		// A null array is replaced by an empty one so the adapter always gets an array.
		mList.setAdapter(new ArrayAdapter<String>(mDlg.getContext(), R.layout.alert_dlg_list_sel, items == null ? new String[0] : items));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String item = (String) parent.getItemAtPosition(position);
		if (mProvince == null) {
			mProvince = item;
			mTitle.setText(item);
			String citys = mAreaDB.getCitys(item);
			// A province's cities are stored as one string split on ';', so "A;B" gives two rows.
			showItems(citys == null ? null : citys.split(";"));
		} else {
			mProvinceCity[0] = mProvince;
			mProvinceCity[1] = item;
			// The position passed on is the city's row index in the second list.
			mListener.onClick(mDlg, position);
			mDlg.dismiss();
		}
	}
}
