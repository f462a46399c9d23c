/*
 * Shared constants for the widgets: position kinds, gravity values in the platform's bit form, two
 * colors and the android attribute namespace used when reading XML attributes.
 */
package com.bravatro.weibo.widget;

import android.graphics.Color;

public class ConstWidget {


	public final static int POS_LEFT_RIGHT = 0;
	public final static int POS_UP_DOWN = 1;
    
    /**
     * These equal android.view.Gravity's CENTER, BOTTOM and RIGHT values.
     */
    public static final int GRAVITY_CENTER = 0x11;
    public static final int GRAVITY_BOTTOM = 0x50;
    public static final int GRAVITY_RIGHT = 5;
    
    public static final int COLOR_WHITE = Color.WHITE;
    public static final int COLOR_GRAY = 0xFF808080;
    
    public static String namesapce = "http://schemas.android.com/apk/res/android";
	
}
