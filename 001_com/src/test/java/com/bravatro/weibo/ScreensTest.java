/*
 * Opens the pop menu and the help screen from a plain caller activity and checks what they show
 * and return. The Config annotation runs both under the platform's Application class.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.bravatro.weibo.host.AppTestRunner;

/** Screens opened from their starters with the app's layouts. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreensTest {

	@Test
	public void popMenuShowsTheChoicesAndCancelAndReturnsTheTappedOne() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Request code 7 and two choices separated by a semicolon.
		PopMenuAct.pop(caller, 7, "全部视频;好友视频");
		Intent started = shadowOf(caller).getNextStartedActivity();
		PopMenuAct menu = Robolectric.buildActivity(PopMenuAct.class, started).setup().get();

		// With two choices, rows 0 and 1 hold them, row 2 becomes the cancel row and row 3 is
		// hidden.
		assertEquals("取消", ((TextView) menu.findViewById(R.id.pop_menu_2)).getText().toString());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.pop_menu_2_).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.pop_menu_3).getVisibility());
		// Tapping row 1 finishes with RESULT_OK and puts the second choice in the Choice extra.
		menu.findViewById(R.id.pop_menu_1).performClick();
		ShadowActivity shadow = shadowOf(menu);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("好友视频", shadow.getResultIntent().getCharSequenceExtra("Choice").toString());
	}

	@Test
	public void helpShowsTheHomeHelpAndATouchClosesIt() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PopHelpAct.pop(new Intent(caller, PopHelpAct.class), caller);
		PopHelpAct help = Robolectric.buildActivity(PopHelpAct.class, shadowOf(caller).getNextStartedActivity()).setup().get();

		assertEquals(R.drawable.help_home, shadowOf(help.findViewById(R.id.layout_help_bg).getBackground()).getCreatedFromResId());
		// A single ACTION_DOWN on the decor view is enough to finish the help screen.
		help.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(help.isFinishing());
	}
}
