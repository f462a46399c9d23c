/*
 * A Spinner that also reports the index chosen in its dialog to an ItemClickedListener, after the
 * normal selection handling.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MySpiner extends Spinner {

	ItemClickedListener mListener;
	
	public MySpiner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setItemClickListener(ItemClickedListener listener){
		mListener = listener;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass handles the selection before the listener sees the index.
		super.onClick(dialog, which);
		
		if(mListener!=null){
			mListener.onClick(which);
		}
		
	}

}
