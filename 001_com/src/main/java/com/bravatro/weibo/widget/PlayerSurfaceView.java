package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravatro.weibo.player.OnViewChangeListener;

/**
 * The video surface: tells its listener when the surface exists (the player then sets its
 * display to getHolder()) and when the view changes size.
 */
public class PlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	OnViewChangeListener mListener;

	public PlayerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// platforms before 3.0 show MediaPlayer video only on a push-buffer surface
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setViewChangeListener(OnViewChangeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null)
			mListener.onChange(w, h, oldw, oldh);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mListener != null)
			mListener.onCreated();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
