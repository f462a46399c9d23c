package com.bravatro.weibo.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.pm.ActivityInfo;

import com.bravatro.weibo.host.AppTestRunner;

/** How the phone is held while recording, as the orientation CameraHelper hints to the recorder. */
@RunWith(AppTestRunner.class)
public class ViewOrientionListenerTest {

	@Test
	public void sensorDegreesGiveTheScreenOrientation() {
		ViewOrientionListener l = new ViewOrientionListener(RuntimeEnvironment.getApplication(), 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, l.getOrientation());
		l.onOrientationChanged(80);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, l.getOrientation());
		// upside down and unknown keep the last one
		l.onOrientationChanged(180);
		l.onOrientationChanged(ViewOrientionListener.ORIENTATION_UNKNOWN);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, l.getOrientation());
		l.onOrientationChanged(350);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, l.getOrientation());
		l.onOrientationChanged(260);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, l.getOrientation());
	}
}
