/*
 * Callback that receives the index of a chosen item, as MySpiner passes it on.
 */
package com.bravatro.weibo.widget;

public interface ItemClickedListener {

	public void onClick(int which); 
	
	
}
