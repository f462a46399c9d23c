/*
 * Shows a bottom pop-up menu built from a semicolon-separated string and returns the text of the
 * tapped entry. The caller uses pop(), which starts this screen for a result. onCreate then fills
 * the preset rows. Tapping an entry stores its text as the "Choice" extra with RESULT_OK. A touch
 * that no row consumes closes the menu without setting a result.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 底部弹出各种选择菜单
 */
public class PopMenuAct extends Activity implements View.OnClickListener 
{
	/**
	 * The caller reads "Choice" in onActivityResult for reqCode, and the slide-in animation plays
	 * on the calling activity.
	 */
	public static void pop(Activity ctx,int reqCode,String choices){
		ctx.startActivityForResult(new Intent(ctx,PopMenuAct.class)
					.putExtra("Choices", choices)
					,reqCode);
		ctx.overridePendingTransition(R.anim.slide_in_up, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_menu);
		loadControls();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	private void loadControls() {
		String choices=getIntent().getStringExtra("Choices");
		if(choices!=null){
			// The cancel entry is always appended last. With seven row slots, at most six caller
			// choices fit. For example, "A;B" fills slots 0 to 2 with A, B and the cancel text.
			String[] arr=(choices+";"+"取消").split(";");
			int[] clickables={R.id.pop_menu_0,R.id.pop_menu_1,R.id.pop_menu_2,R.id.pop_menu_3,
					R.id.pop_menu_4,R.id.pop_menu_5,R.id.pop_menu_6};
			int[] dividers={R.id.pop_menu_0_,R.id.pop_menu_1_,R.id.pop_menu_2_,R.id.pop_menu_3_,
					R.id.pop_menu_4_,R.id.pop_menu_5_,R.id.pop_menu_6_};
			// Only the first arr.length rows and dividers are made visible. The other rows keep
			// whatever visibility the layout gives them.
			for(int i=0,j=arr.length;i<j;i++){
				TextView tView=(TextView)findViewById(clickables[i]);
				tView.setVisibility(View.VISIBLE);
				tView.setText(arr[i]);
				tView.setOnClickListener(this);
				findViewById(dividers[i]).setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onClick(View v) {
		if(v instanceof TextView){
			// The cancel row also has this listener, so tapping it returns RESULT_OK with the
			// cancel text as Choice.
			setResult(RESULT_OK,new Intent().putExtra("Choice", ((TextView)v).getText()));
		}
		finish();
	}
}
