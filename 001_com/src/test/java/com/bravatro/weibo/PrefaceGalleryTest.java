package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.view.MotionEvent;

import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.widget.MyGallery;

/** Job 72: the intro gallery turns one page per fling, and a fling past the last page enters the app. */
@RunWith(AppTestRunner.class)
public class PrefaceGalleryTest {

	@Test
	public void eachFlingTurnsOnePageAndOnePastTheLastEnters() {
		PrefaceGallery act = Robolectric.buildActivity(PrefaceGallery.class).setup().get();
		MyGallery gallery = (MyGallery) act.findViewById(R.id.gallery);
		for (int page = 1; page <= 4; page++) {
			assertFalse(act.isFinishing());
			// a fast swipe from right to left, as the host's gesture detector reports it
			gallery.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
					MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 100, 0), -5000, 0);
			assertEquals(Math.min(page, 3), gallery.getSelectedItemPosition());
		}
		assertTrue(act.isFinishing());
		Jobs.next(act, LoginChoiceAct.class);
	}
}
