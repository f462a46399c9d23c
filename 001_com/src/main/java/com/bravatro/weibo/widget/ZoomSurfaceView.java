/*
 * Turns two-finger pinch gestures on a surface view into stepwise zoom events. When a second
 * finger touches, the view records the distance between the fingers. Each later move that widens
 * or narrows that distance by more than 100 pixels reports +1 or -1 to the listener and makes the
 * new distance the reference. With zoom disabled, touches go to the normal SurfaceView handling.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class ZoomSurfaceView extends SurfaceView
{
	ZoomListener mListener;
	private boolean isZoom = false;
	private float oldDist;

	public interface ZoomListener
	{
		public void zoomChanged(int direct);//+1 or -1。
	}

	public ZoomSurfaceView(Context context)
	{
		super(context);
	}

	public ZoomSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setZoomListener(ZoomListener listener)
	{
		mListener = listener;
	}
	
	boolean zoomEnable = true;
	
	public void setZoomEnable(boolean able)
	{
		zoomEnable = able;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!zoomEnable)
			return super.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			isZoom = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			isZoom = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isZoom)
			{
				float newDist = spacing(event);
				// Example: oldDist 200 and newDist 320 report +1 and make 320 the new reference,
				// while newDist 250 from 200 reports nothing.
				if (newDist > oldDist + 100)
				{
					oldDist = newDist;
					if (mListener != null)
						mListener.zoomChanged(1);
				}
				else if (newDist + 100 < oldDist)
				{
					oldDist = newDist;
					if (mListener != null)
						mListener.zoomChanged(-1);
				}
			}
		}
		return true;
	}

	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
}
