/*
 * An ImageView that draws its image turned toward the side given by the android gravity attribute,
 * with BOTTOM (no turn) as the default. For gravities that ViewGravity reports as not vertical,
 * measuring swaps the width and height specs and results, and drawing rotates the canvas about the
 * view's centre.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GravityImageView extends ImageView {
	ViewGravity mGravity;

	public GravityImageView(Context context) {
		super(context);
		initGravity(context, null);
	}

	public GravityImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGravity(context, attrs);
	}

	private void initGravity(Context context, AttributeSet attrs) {
		if (attrs != null) {

			int gravity = attrs.getAttributeIntValue(ConstWidget.namesapce,
					"gravity", ConstWidget.GRAVITY_BOTTOM);
			mGravity = ViewGravity.fromInt(gravity, ViewGravity.BOTTOM);

		} else {
			mGravity = ViewGravity.BOTTOM;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mGravity.isVertical()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// The specs are swapped and the result swapped back, so a parent result of 100 wide by
			// 40 high becomes 40 wide by 100 high.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		int degree = 0;
		if (mGravity == ViewGravity.LEFT) {
			degree = 90;
		} else if (mGravity == ViewGravity.RIGHT) {
			degree = 270;
		} else if (mGravity == ViewGravity.TOP) {
			degree = 180;
		}
		// LEFT turns 90, RIGHT 270 and TOP 180 degrees; anything else, BOTTOM included, turns 0.
		canvas.rotate((degree), getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}
}
