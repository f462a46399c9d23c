/*
 * Bit flags for title-bar buttons, combined with |, plus the frame callbacks.
 */
package com.bravatro.weibo;

public interface BaseFrame {
	static final int BAR_VISIBLE_REFRESH = 0x02;
	static final int BAR_VISIBLE_BACK = 0X08;
	static final int BAR_VISIBLE_RELIST = 0x04;
	static final int BAR_VISIBLE_SUBMIT = 0X10;

	void resume();
	
	void onKeyBack();

	void setBar(int visible, String title);
}
