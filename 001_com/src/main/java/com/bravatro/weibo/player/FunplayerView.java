/*
 * A GLSurfaceView that hands an image byte array to its renderer and redraws only when asked.
 * Callers supply image sizes and bytes through setPicSize, and draw then pushes the stored bytes
 * and requests one frame, but only while the surface exists. Whenever the scale, the zoom ratio,
 * the image sizes or the view size change, all of them are passed together to the renderer's
 * initPalette. Every path except setPicSize then redraws. m_bCreated follows the surface lifetime:
 * surfaceCreated sets it and surfaceDestroyed clears it.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class FunplayerView extends GLSurfaceView {
	/**
	 * Starts at 2, the value of IPlayer.SCALE_FIT.
	 */
	int m_nScale = 2;
	float m_fRatio = 1;
	int m_nImgW, m_nImgH, m_nImgFitW, m_nImgFitH;
	FunplayerRender mRender;
	byte[] m_nColors;

	public FunplayerView(Context context) {
		super(context);
		mRender = new FunplayerRender();
		setRenderer(mRender);
		// Frames are drawn on demand through requestRender in draw, not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public FunplayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRender = new FunplayerRender();
		setRenderer(mRender);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	OnViewChangeListener mListener;

	public void setViewChangeListener(OnViewChangeListener l) {
		this.mListener = l;
	}

	boolean m_bCreated;

	public void draw() {
		// Before the surface exists or after it is destroyed, draw does nothing, so the bytes wait
		// until the next draw.
		if (m_bCreated) {
			mRender.putImgData(m_nColors);
			this.requestRender();
		}
	}

	public synchronized boolean changeRatio(boolean big) {
		// Steps by 0.2 and refuses results above 1 or below 0.2; for example, from 1.0 a shrink
		// gives 0.8 and a grow returns false.
		float ratio = m_fRatio + (big ? 0.2f : -0.2f);
		if (ratio > 1 || ratio < 0.2f)
			return false;
		m_fRatio = ratio;
		if (m_bCreated) {
			mRender.initPalette(m_nImgW, m_nImgH, m_nImgFitW, m_nImgFitH, getWidth(), getHeight(), m_nScale, m_fRatio);
			draw();
		}
		return true;
	}

	public synchronized void setVideoProperty(int nScale) {
		this.m_nScale = nScale;
		if (m_bCreated) {
			mRender.initPalette(m_nImgW, m_nImgH, m_nImgFitW, m_nImgFitH, getWidth(), getHeight(), m_nScale, m_fRatio);
			draw();
		}
	}

	public synchronized void setPicSize(int nPicWidth, int nPicHeight, int nPicFitW, int nPicFitH, byte[] data) {
		m_nImgW = nPicWidth;
		m_nImgH = nPicHeight;
		m_nImgFitW = nPicFitW;
		m_nImgFitH = nPicFitH;
		m_nColors = data;

		if (m_bCreated) {
			mRender.initPalette(m_nImgW, m_nImgH, m_nImgFitW, m_nImgFitH, getWidth(), getHeight(), m_nScale, m_fRatio);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holer) {
		super.surfaceCreated(holer);
		// The flag is set before the listener runs, so a listener that calls draw or setPicSize
		// already reaches the renderer.
		m_bCreated = true;
		if (mListener != null)
			mListener.onCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		m_bCreated = false;
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
		mRender.initPalette(m_nImgW, m_nImgH, m_nImgFitW, m_nImgFitH, getWidth(), getHeight(), m_nScale, m_fRatio);
		draw();
	}

}
