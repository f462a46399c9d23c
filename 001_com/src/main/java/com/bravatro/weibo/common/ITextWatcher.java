/*
 * Shows how many of 140 characters remain in a TextView as an Editable changes. After setCareSpan,
 * each ImageSpan costs 4 more, e.g. 10 characters with 2 spans show 122.
 */
package com.bravatro.weibo.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.TextView;

public class ITextWatcher implements TextWatcher{
	TextView textOut;
	boolean careSpan;
	public ITextWatcher(TextView _textOut){
		textOut=_textOut;
		}
	 @Override
	 public void afterTextChanged(Editable s) {
		 if(careSpan){
			 ImageSpan[] x=s.getSpans(0, s.length(), ImageSpan.class);
			 if(x!=null)
				 textOut.setText(140-s.length()-(x.length)*4+"");
			 else
				 textOut.setText(140-s.length()+"");
		 }
		 else
			 textOut.setText(140-s.length()+"");
	  }
	 @Override
	 public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
	  }
	 @Override
	 public void onTextChanged(CharSequence s, int start, int before, int count) { 
	  }
	 /**
	  * Turns span counting on and refreshes the count at once.
	  */
	 public void setCareSpan(Editable s){
		 careSpan=true;
		 afterTextChanged(s);
	 }
}
