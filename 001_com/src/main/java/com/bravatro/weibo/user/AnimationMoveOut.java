/*
 * Collapses a view by shrinking its layout height from its measured height to zero over 300 ms.
 */
package com.bravatro.weibo.user;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 动画： 高度收缩至消失
 */
public class AnimationMoveOut extends Animation {

	View view;
	int height;

	/**
	 * 
	 * @param v 
	 *            要在后消失的view
	 */
	public AnimationMoveOut(View v) {
		setDuration(300L);
		view = v;
		// The height is read once, here, so a view that is not laid out yet gives 0 and execte
		// then does nothing.
		height = v.getHeight();
	}

	/**
	 * 调用view.startAnimation
	 */
	public void execte() {
		if (height != 0) {
			view.startAnimation(this);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// The height falls linearly: a 120 px view is 60 px at interpolated time 0.5 and 0 at the
		// end.
		int height = (int) (this.height * (1-interpolatedTime));
		layoutParams.height = height;
		view.setLayoutParams(layoutParams);
	}

}
