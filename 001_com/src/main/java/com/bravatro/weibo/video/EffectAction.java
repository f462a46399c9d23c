/*
 * Holds one edit action: its EFFECT_* type and begin set by the constructor, plus end, scale and
 * mixpath set by callers.
 */
package com.bravatro.weibo.video;

public class EffectAction {
	public static final int EFFECT_CUT = 0;
	public static final int EFFECT_MUSIC = 1;
	public static final int EFFECT_SOUND = 2;
	
	public int action;
	public int begin;
	public int end;
	public int scale;
	public String mixpath;
	
	public EffectAction(int _action, int _begin) {
		action = _action;
		begin = _begin;
	}
}
