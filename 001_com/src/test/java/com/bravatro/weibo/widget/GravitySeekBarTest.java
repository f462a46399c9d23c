package com.bravatro.weibo.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class GravitySeekBarTest {

	@Test
	public void barsTrackAlongTheirGravity() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// left: top to bottom; right: bottom to top; bottom: left to right
		assertEquals(25, seek(act, R.layout.seekbar_player_style_left, 15, 50));
		assertEquals(75, seek(act, R.layout.seekbar_player_style_right, 15, 50));
		assertEquals(25, seek(act, R.layout.seekbar_player_style, 50, 15));
	}

	/** Touches a bar laid out across 200 px at (x, y); returns the progress its listener was left with. */
	static int seek(Activity act, int layout, int x, int y) {
		final GravitySeekBar bar = (GravitySeekBar) LayoutInflater.from(act).inflate(layout, null);
		boolean vertical = layout == R.layout.seekbar_player_style_left || layout == R.layout.seekbar_player_style_right;
		bar.layout(0, 0, vertical ? 30 : 200, vertical ? 200 : 30);
		final int[] stopped = { -1 };
		bar.setOnGravitySeekBarChangeListener(new GravitySeekBar.OnGravitySeekBarChangeListener() {
			public void onProgressChanged(GravitySeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(GravitySeekBar seekBar) {
			}

			public void onStopTrackingTouch(GravitySeekBar seekBar) {
				stopped[0] = seekBar.getProgress();
			}
		});
		new android.widget.FrameLayout(act).addView(bar);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		return stopped[0];
	}
}
