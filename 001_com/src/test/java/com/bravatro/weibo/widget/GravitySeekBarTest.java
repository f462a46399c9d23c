package com.bravatro.weibo.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;

/** The player's bars for a video turned on its side: left runs top to bottom, right bottom to top, top right to left. */
@RunWith(AppTestRunner.class)
public class GravitySeekBarTest {

	@Test
	public void barsTrackAlongTheirGravity() {
		assertEquals(25, seek(R.layout.controlbar_left, 0.25f));
		assertEquals(75, seek(R.layout.controlbar_right, 0.25f));
		assertEquals(75, seek(R.layout.controlbar_top, 0.25f));
	}

	/** Taps the progress bar of a control bar laid out on a 320x480 screen, a fraction along its long side. */
	static int seek(int controlbar, float along) {
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(controlbar, null);
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		GravitySeekBar bar = (GravitySeekBar) root.findViewById(R.id.controlbar_seek);
		boolean vertical = bar.getHeight() > bar.getWidth();
		float x = vertical ? bar.getWidth() / 2f : bar.getWidth() * along, y = vertical ? bar.getHeight() * along : bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		return bar.getProgress();
	}
}
