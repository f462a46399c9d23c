/*
 * Creates one shared instance on the first getThis call; it holds no state.
 */
package com.bravatro.weibo.player;

public class PlayerInner {

	private PlayerInner() {

	}

	static PlayerInner _playInner;

	public static PlayerInner getThis() {
		if (_playInner == null)
			_playInner = new PlayerInner();
		return _playInner;
	}

	public void release() {

	}
}
