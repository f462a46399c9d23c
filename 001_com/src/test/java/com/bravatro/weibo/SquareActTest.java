/*
 * Loads the square from StubServer, then drags its scroll view down from the top and releases it.
 * It checks that the head shows the refreshing label at once, and later that the tiles were
 * rebuilt and the head is back to its idle label.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;

import stubs.server.StubServer;

/** The square's pull head: pulled down and released, it reloads the square from the replacement server. */
@RunWith(AppTestRunner.class)
public class SquareActTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void pullHeadReloadsTheSquare() {
		Jobs.logIn("amy");
		SquareAct act = Robolectric.buildActivity(SquareAct.class).setup().get();
		final ViewGroup square = (ViewGroup) act.findViewById(R.id.layout_square);
		Jobs.settle(() -> square.getChildCount() > 0);
		// the tiles are built again from the reply, so a reload shows as new tile views
		final View tile = square.getChildAt(0);
		final TextView head = (TextView) act.findViewById(R.id.pull_to_refresh_text);
		final String idle = head.getText().toString();

		View scroll = act.findViewById(R.id.pull_refresh_scroll_view);
		// The drag goes from y 10 to y 300, so PullHead's pull is (300 - 10) / 2 = 145. That value
		// must exceed the head's measured height for the head to reach the release state before
		// ACTION_UP.
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 300, 0));
		// The refreshing label shows straight after ACTION_UP, before any reply can arrive.
		assertEquals(act.getString(R.string.pull_to_refresh_refreshing_label), head.getText().toString());
		Jobs.settle(() -> square.getChildCount() > 0 && square.getChildAt(0) != tile && head.getText().toString().equals(idle));
		act.finish();
	}
}
