/*
 * A TextView that draws its own text layout turned toward one side, read from an unprefixed
 * gravity attribute with BOTTOM as the default. Measuring swaps width and height for non-vertical
 * gravities; drawing moves and rotates the canvas so the layout starts at the proper corner, then
 * shifts it for padding and the view's own vertical gravity, and draws the layout directly instead
 * of calling the parent's onDraw.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class GravityTextView extends TextView {
	ViewGravity mGravity;

	public GravityTextView(Context context) {
		super(context);
		initGravity(context, null);
	}

	public GravityTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGravity(context, attrs);
	}

	private void initGravity(Context context, AttributeSet attrs) {

		if (attrs != null) {
			// A null namespace matches only a gravity attribute without a prefix, so
			// android:gravity stays the TextView's own setting and feeds getVerticalOffset.
			String s = attrs.getAttributeValue(null, "gravity");
			mGravity = ViewGravity.fromString(s, ViewGravity.BOTTOM);

		} else {
			mGravity = ViewGravity.BOTTOM;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mGravity.isVertical()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
	}

	/**
	 * Draws the text layout rotated according to mGravity.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// There is no layout before the first measure, so nothing is drawn then.
		if (getLayout() == null)
			return;

		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();
		// For LEFT the origin moves to the top-right and a 90 degree turn makes text run downward;
		// RIGHT starts bottom-left and turns -90 so text runs upward; TOP starts bottom-right and
		// turns 180.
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

		// Applied after the rotation, the padding and offset act along the rotated axes.
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop()
				+ getVerticalOffset());

		getLayout().draw(canvas);

		canvas.restore();

	}

	/**
	 * Vertical offset of the text inside the padded box, by the view's vertical gravity.
	 * @return
	 */
	private int getVerticalOffset() {
		int voffset = 0;
		final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

		Layout l = getLayout();

		if (gravity != Gravity.TOP) {
			// For sideways gravity the text's height runs across the view, so the box uses the
			// measured width. With a box of 100 and text of 40, BOTTOM gives an offset of 60 and
			// any other non-TOP value gives 30; text not shorter than the box keeps 0.
			int boxht = (mGravity.isVertical() ? getMeasuredHeight() : getMeasuredWidth())
					- getCompoundPaddingTop() - getCompoundPaddingBottom();
			int textht = l.getHeight();

			if (textht < boxht) {
				if (gravity == Gravity.BOTTOM)
					voffset = boxht - textht;
				else
					voffset = (boxht - textht) >> 1;
			}
		}
		return voffset;
	}
}
