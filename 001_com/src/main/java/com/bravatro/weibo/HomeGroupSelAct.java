/*
 * A full-screen group picker whose four text options return the tapped text as the "Choice" extra
 * with RESULT_OK, which HomeAct matches against its group titles. A touch outside the options
 * finishes it with no result. The static pop helper starts PopMenuAct, not this class, passing the
 * choices and a slide-in animation.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bravatro.weibo.config.MyEnvironment;

public  class HomeGroupSelAct extends Activity implements OnClickListener{	
	public static void pop(Activity parent,int reqCode,String choices){
		parent.startActivityForResult( 
				new Intent(parent,PopMenuAct.class).putExtra("Choices", choices)
				, reqCode);
		parent.overridePendingTransition( android.R.anim.slide_in_left, 0);
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.home_group_sel, null));
		loadControls();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish(); 
		return true;
	}
	@Override public void onClick(View v) {
		// A click on a view that is not a TextView finishes without setting a result.
		if (v instanceof TextView){
			TextView tv=(TextView)v;
			setResult(RESULT_OK,new Intent().putExtra("Choice", tv.getText()));
		}
		finish();
	}
    private void loadControls(){
    	int[] txts={R.id.txt_all,R.id.txt_friend,R.id.txt_attention,R.id.txt_my};
		for(int id:txts)findViewById(id).setOnClickListener(this);
	}
}
