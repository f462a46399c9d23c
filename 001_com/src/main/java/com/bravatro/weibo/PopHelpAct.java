/*
 * Full-screen help overlay. pop starts it with no transition animation. onCreate takes the
 * background drawable and orientation from the intent, defaulting to help_home and portrait. Any
 * touch closes it, again without animation.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**根据不同的界面，弹出一个帮助view*/
public class PopHelpAct extends Activity {
	public static void pop(Intent intent,Activity cur){
		cur.startActivity(intent);
		cur.overridePendingTransition(0, 0);
		//转场动画函数：overridePendingTransition(int enterAnim, int exitAnim)
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent=getIntent();
		int resBg=intent.getIntExtra("HelpBgRes", R.drawable.help_home);
		boolean portrait=intent.getBooleanExtra("HelpPortrait", true);
		
		//setRequestedOrientation，只能在onCreate之前
		setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_help);
		
		View layout=findViewById(R.id.layout_help_bg);
		layout.setBackgroundResource(resBg);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first touch of any kind closes the overlay and consumes the event.
		finish();
		overridePendingTransition(0, 0);
		return true;
	}
}
