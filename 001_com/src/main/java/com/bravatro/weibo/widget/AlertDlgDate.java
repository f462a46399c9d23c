/*
 * Each list is a single-choice list of numbers built by initList, and picked reads the number at
 * its checked row, so the checked rows hold the dialog's state. Starting values are clamped: the
 * year to 1900 through the current year, the month to 1-12, and the day by fillDays. Tapping a
 * year or a month rebuilds the day list for that month. Cancel closes without touching ymd.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravatro.weibo.R;

import java.util.Calendar;

/**
 * Picks a date from three lists (year, month, day) that the dialog shows itself. ymd is read
 * and, on OK, written back in place: [0] year, [1] month 1-12, [2] day; then onOk runs.
 */
public class AlertDlgDate implements View.OnClickListener, AdapterView.OnItemClickListener {
	static final int YEAR_FIRST = 1900;
	Dlg mDlg;
	int[] mYmd;
	View.OnClickListener mListenerOk;
	ListView mListYear, mListMonth, mListDay;
	Context mContext;

	public AlertDlgDate(Context ctx, int[] ymd, View.OnClickListener onOk) {
		mContext = ctx;
		mYmd = ymd;
		mListenerOk = onOk;
		mDlg = new Dlg(ctx, R.layout.alert_dlg_date);
		mDlg.show();
		mDlg.findViewById(R.id.sure).setOnClickListener(this);
		mDlg.findViewById(R.id.cancel).setOnClickListener(this);
		int yearLast = Calendar.getInstance().get(Calendar.YEAR);
		// For example, ymd[0] of 1850 starts at 1900, and a future year starts at the current
		// year.
		int year = Math.max(YEAR_FIRST, Math.min(yearLast, ymd[0]));
		mListYear = initList(R.id.listYear, YEAR_FIRST, yearLast, year);
		mListMonth = initList(R.id.listMonth, 1, 12, Math.max(1, Math.min(12, ymd[1])));
		mListDay = (ListView) mDlg.findViewById(R.id.listDay);
		fillDays(ymd[2]);
	}

	private ListView initList(int id, int first, int last, int checked) {
		String[] items = new String[last - first + 1];
		for (int i = 0; i < items.length; i++)
			items[i] = String.valueOf(first + i);
		ListView list = (ListView) mDlg.findViewById(id);
		list.setAdapter(new ArrayAdapter<String>(mContext, R.layout.alert_dlg_list_single, items));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Rows hold first, first+1 and so on, so a value sits at row value minus first;
		// setSelection scrolls it into view.
		list.setItemChecked(checked - first, true);
		list.setSelection(checked - first);
		list.setOnItemClickListener(this);
		return list;
	}

	private int picked(ListView list) {
		return Integer.parseInt((String) list.getItemAtPosition(list.getCheckedItemPosition()));
	}

	/** Lists the days of the picked month and keeps the day within them. */
	private void fillDays(int day) {
		Calendar c = Calendar.getInstance();
		// clear drops the current time fields so that only year, month and day 1 are set. Calendar
		// months start at 0, hence the minus 1.
		c.clear();
		c.set(picked(mListYear), picked(mListMonth) - 1, 1);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// For example, day 31 with February 2023 picked gives 28 rows and checks 28.
		initList(R.id.listDay, 1, days, Math.max(1, Math.min(days, day)));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A day tap needs no rebuild. A year or month tap keeps the picked day if the new month
		// has it, otherwise its last day.
		if (parent != mListDay)
			fillDays(picked(mListDay));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure) {
			mYmd[0] = picked(mListYear);
			mYmd[1] = picked(mListMonth);
			mYmd[2] = picked(mListDay);
			mListenerOk.onClick(v);
		}
		mDlg.dismiss();
	}
}
