package com.bravatro.weibo.widget;

import android.view.Gravity;

/**
 * The side a rotated view reads from; TOP and BOTTOM are vertical, LEFT and RIGHT lie on their side.
 */
public enum ViewGravity {
	LEFT, TOP, RIGHT, BOTTOM;

	/** "left", "top", "right" or "bottom"; anything else gives def. */
	public static ViewGravity fromString(String s, ViewGravity def) {
		for (ViewGravity g : values()) {
			if (g.name().equalsIgnoreCase(s))
				return g;
		}
		return def;
	}

	/** android:gravity LEFT (3), TOP (0x30), RIGHT (5) or BOTTOM (0x50); anything else gives def. */
	public static ViewGravity fromInt(int androidGravity, ViewGravity def) {
		switch (androidGravity) {
		case Gravity.LEFT:
			return LEFT;
		case Gravity.TOP:
			return TOP;
		case Gravity.RIGHT:
			return RIGHT;
		case Gravity.BOTTOM:
			return BOTTOM;
		}
		return def;
	}

	public boolean isVertical() {
		return this == TOP || this == BOTTOM;
	}
}
