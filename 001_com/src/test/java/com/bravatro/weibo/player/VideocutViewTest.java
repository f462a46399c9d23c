/*
 * Lays a VideocutView out at 400 by 60 and draws it once, then drags its left handle to the
 * middle. It checks the region the listener reports, as percentages of the track between the
 * handle bitmaps.
 */
package com.bravatro.weibo.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bravatro.weibo.host.AppTestRunner;

/** The trim bar decodes its cut_* bitmaps and lays the track out between the two handles. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class VideocutViewTest {

	@Test
	public void draggingTheLeftHandleGivesThePercentOfTheTrackBetweenTheHandles() {
		VideocutView view = new VideocutView(RuntimeEnvironment.getApplication(), null);
		final float[] region = new float[2];
		// Keeps the last region reported; progress changes are ignored.
		view.setProgressChangeListener(new VideocutView.CutProgressChangeListener() {
			public void onChangeRegion(float left, float right) { region[0] = left; region[1] = right; }
			public void onChangePlayProgress(float progress, boolean fromUser) {}
		});
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 60);
		// Drawing once loads the handle bitmaps, whose widths set where the track starts and ends.
		view.draw(new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		// A touch at x 5 lands on the left handle.
		view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 30, 0));
		view.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 30, 0));
		// cut_left and cut_right are 16 px wide: the track runs from 16 to 384
		assertEquals(50f, region[0], 0f);
		assertEquals(100f, region[1], 0f);
	}
}
