/*
 * Progress is kept in mProgress and clamped to 0-100 by setProgress, which repaints and tells the
 * listener only when the value changes. Touches are mapped to a fraction along the bar, flipped
 * for TOP and RIGHT. Between onStartTrackingTouch and onStopTrackingTouch they drive setProgress
 * as user changes. onDraw paints one left-to-right bar and turns the canvas so it lies along the
 * gravity, which defaults to GRAVITY_BOTTOM when no attribute is set.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 0..100 seek bar that lies along its android:gravity like GravityImageView: BOTTOM runs left
 * to right, LEFT top to bottom, RIGHT bottom to top and TOP right to left.
 */
public class GravitySeekBar extends View {

	public interface OnGravitySeekBarChangeListener {
		void onProgressChanged(GravitySeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(GravitySeekBar seekBar);

		void onStopTrackingTouch(GravitySeekBar seekBar);
	}

	ViewGravity mGravity = ViewGravity.BOTTOM;
	int mProgress;
	OnGravitySeekBarChangeListener mListener;
	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GravitySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null)
			mGravity = ViewGravity.fromInt(attrs.getAttributeIntValue(ConstWidget.namesapce, "gravity", ConstWidget.GRAVITY_BOTTOM),
					ViewGravity.BOTTOM);
	}

	public void setOnGravitySeekBarChangeListener(OnGravitySeekBarChangeListener l) {
		mListener = l;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	private void setProgress(int progress, boolean fromUser) {
		progress = Math.max(0, Math.min(100, progress));
		// Equal values neither repaint nor notify, so setting the current value again is silent.
		if (progress != mProgress) {
			mProgress = progress;
			invalidate();
			if (mListener != null)
				mListener.onProgressChanged(this, progress, fromUser);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content: 30dp across the bar; along it the bar takes the room it is given
		int thick = (int) (30 * getResources().getDisplayMetrics().density);
		if (mGravity.isVertical())
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(thick, heightMeasureSpec));
		else
			setMeasuredDimension(resolveSize(thick, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float along;
		// When isVertical() the bar runs along the width, so the fraction comes from x; otherwise
		// it comes from y against the height.
		if (mGravity.isVertical())
			along = event.getX() / getWidth();
		else
			along = event.getY() / getHeight();
		// For example, a touch at y 100 on a 400 px high RIGHT bar gives 0.25, flipped to 0.75,
		// which is progress 75. Touches past either end are clamped by setProgress.
		if (mGravity == ViewGravity.TOP || mGravity == ViewGravity.RIGHT)
			along = 1 - along;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking over the drag once it starts.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			setProgress(Math.round(along * 100), true);
			break;
		case MotionEvent.ACTION_MOVE:
			setProgress(Math.round(along * 100), true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The lift point is applied before onStopTrackingTouch, so the listener sees the final
			// value.
			setProgress(Math.round(along * 100), true);
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws a left-to-right bar in a frame turned to the gravity, as GravityTextView turns its text.
		int len = getWidth(), thick = getHeight();
		canvas.save();
		if (mGravity == ViewGravity.LEFT) {
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		} else if (mGravity == ViewGravity.RIGHT) {
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
		} else if (mGravity == ViewGravity.TOP) {
			canvas.translate(getWidth(), getHeight());
			canvas.rotate(180);
		}
		// When not isVertical() the frame is turned a quarter, so the bar's length is the view's
		// height and its thickness is the width.
		if (!mGravity.isVertical()) {
			len = getHeight();
			thick = getWidth();
		}
		// With thick 60, len 400 and progress 50, the track spans y 25 to 35 and is filled to x
		// 200, and the knob of radius 15 sits at (200, 30).
		float mid = thick / 2f, r = thick / 4f, pos = len * mProgress / 100f;
		mPaint.setColor(ConstWidget.COLOR_GRAY);
		canvas.drawRect(0, mid - r / 3, len, mid + r / 3, mPaint);
		mPaint.setColor(ConstWidget.COLOR_WHITE);
		canvas.drawRect(0, mid - r / 3, pos, mid + r / 3, mPaint);
		canvas.drawCircle(pos, mid, r, mPaint);
		canvas.restore();
	}
}
