/*
 * Checks nick validation on the registration screen. An all-digit nick is typed into the nick
 * field, and focus then moves to the password field. The toast that follows must show, in its
 * toast_title view, the reason that a nick cannot be all digits.
 */
package com.bravatro.weibo.user;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;

/** Registering: leaving the nick field with an unusable nick shows the reason as a tip by the field. */
@RunWith(AppTestRunner.class)
public class NickTipTest {

	@Test
	public void badNickShowsATipByTheField() {
		RegistEmailAct act = Robolectric.buildActivity(RegistEmailAct.class).setup().get();
		EditText nick = (EditText) act.findViewById(R.id.nick);
		nick.requestFocus();
		nick.setText("12345");
		// Validation runs when the nick field loses focus, so setting the text alone is not
		// enough; moving focus to the password field triggers it.
		act.findViewById(R.id.password).requestFocus();
		Jobs.settle(() -> ShadowToast.getLatestToast() != null);
		TextView tip = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title);
		assertEquals("昵称不能全是数字", tip.getText().toString());
	}
}
