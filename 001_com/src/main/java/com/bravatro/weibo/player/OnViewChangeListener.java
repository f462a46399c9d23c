/*
 * Callbacks for a view's size change and for the creation of its surface.
 */
package com.bravatro.weibo.player;

public interface OnViewChangeListener {
	public void onChange(int w, int h, int oldw, int oldh);

	public void onCreated();
}
