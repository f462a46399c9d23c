package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.store.LoginUser;

/** The profile's dialogs hand back what was picked (birthday, sex, province and city, avatar source); leaving asks to save. */
@RunWith(AppTestRunner.class)
public class AccountInfoEditActTest {

	@Test
	public void dialogsWriteBackWhatWasPicked() {
		CacheService.Base_User = new LoginUser();
		CacheService.Base_User.nickName = "小明";
		AccountInfo info = new AccountInfo();
		info.nickName = "小明";
		info.sex = 1;
		CacheService.set(AccountInfo.class.getSimpleName(), info);
		AccountInfoEditAct act = Robolectric.buildActivity(AccountInfoEditAct.class).setup().get();
		final TextView birthday = (TextView) act.findViewById(R.id.birthday);
		Jobs.settle(() -> "1990-06-01".equals(birthday.getText().toString()));

		act.findViewById(R.id.layout_birthday).performClick();
		pick(R.id.listYear, "2000");
		pick(R.id.listMonth, "2");
		pick(R.id.listDay, "29");
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		assertEquals("2000-02-29", birthday.getText().toString());

		act.findViewById(R.id.layout_gender).performClick();
		Dialog sex = pick(android.R.id.list, "女");
		assertEquals("女", ((TextView) act.findViewById(R.id.gender)).getText().toString());
		assertFalse(sex.isShowing());

		// the area table is empty at first and filled from the bundled list
		act.findViewById(R.id.layout_area).performClick();
		pick(android.R.id.list, "广东");
		pick(android.R.id.list, "深圳");
		assertEquals("广东-深圳", ((TextView) act.findViewById(R.id.city)).getText().toString());

		act.findViewById(R.id.layout_profile_update).performClick();
		pick(android.R.id.list, "手机相册");
		assertEquals(Intent.ACTION_PICK, shadowOf(act).getNextStartedActivity().getAction());

		// the birthday changed, so leaving asks first; "否" leaves without saving
		act.findViewById(R.id.back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertTrue(act.isFinishing());
	}

	/** Taps the row with the given text in a list of the dialog on top. */
	static Dialog pick(int listId, String text) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dlg.findViewById(listId);
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
		return dlg;
	}
}
