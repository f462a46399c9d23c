package com.bravatro.weibo.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Follows how the device is held while recording, as the ActivityInfo screen orientation that
 * CameraHelper.setRecorderOrientationHint switches on. Landscape until the sensor reports.
 */
public class ViewOrientionListener extends OrientationEventListener {
	int mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

	public ViewOrientionListener(Context context, int rate) {
		super(context, rate);
	}

	@Override
	public void onOrientationChanged(int degrees) {
		if (degrees == ORIENTATION_UNKNOWN)
			return;
		// Degrees turned clockwise from upright: 0 portrait, 90 reverse landscape, 270 landscape;
		// upside down (about 180) keeps the last value.
		if (degrees >= 315 || degrees < 45)
			mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else if (degrees >= 45 && degrees < 135)
			mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		else if (degrees >= 225)
			mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	public int getOrientation() {
		return mOrientation;
	}
}
