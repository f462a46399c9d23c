package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery that turns one page per fling, whatever its speed, and then tells its listener; the
 * selection has already moved when the listener runs.
 */
public class MyGallery extends Gallery {

	public interface OnFlingListener {
		public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

	OnFlingListener mFlingListener;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFlingListener(OnFlingListener l) {
		mFlingListener = l;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null)
			return false;
		// right to left shows the next page
		int pos = getSelectedItemPosition() + (e1.getX() > e2.getX() ? 1 : -1);
		if (pos >= 0 && pos < getCount())
			setSelection(pos, true);
		if (mFlingListener != null)
			mFlingListener.onFling(e1, e2, velocityX, velocityY);
		return true;
	}
}
