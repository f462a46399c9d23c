package com.bravatro.weibo.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogsTest {

	@Test
	public void dateDialogClampsTheDayAndWritesThePickBack() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] ymd = { 2000, 1, 31 };
		final int[] oks = { 0 };
		new AlertDlgDate(act, ymd, new View.OnClickListener() {
			public void onClick(View v) {
				oks[0]++;
			}
		});
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView month = (ListView) dlg.findViewById(R.id.listMonth);
		month.performItemClick(null, 1, 1);
		ListView day = (ListView) dlg.findViewById(R.id.listDay);
		assertEquals(29, day.getCount());
		assertEquals("29", day.getItemAtPosition(day.getCheckedItemPosition()));
		dlg.findViewById(R.id.sure).performClick();
		assertArrayEquals(new int[] { 2000, 2, 29 }, ymd);
		assertEquals(1, oks[0]);
		assertFalse(dlg.isShowing());
	}

	@Test
	public void confirmRunsItsListenerAndCancelOnlyCloses() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] oks = { 0 };
		new AlertDlg(act, "确认退出？").setDes("说明").setOk("确定", new View.OnClickListener() {
			public void onClick(View v) {
				oks[0]++;
			}
		});
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.des).getVisibility());
		dlg.findViewById(R.id.sure).performClick();
		assertEquals(1, oks[0]);
		assertFalse(dlg.isShowing());

		new AlertDlg(act, "确认？").setOk("确定", null);
		dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.cancel).performClick();
		assertEquals(1, oks[0]);
		assertFalse(dlg.isShowing());
	}
}
