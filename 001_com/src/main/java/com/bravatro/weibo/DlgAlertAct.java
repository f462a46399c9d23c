/*
 * Shows a small dialog-style screen whose Type extra picks its content: confirm a logout, or
 * install a downloaded upgrade now or later. Any touch the views do not handle closes it, and so
 * does every button click after its action.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravatro.weibo.clientService.Upgrader;

public class DlgAlertAct extends Activity implements View.OnClickListener
{
	public static final int TYPE_MANUAL_CONFIRM_LOGIN = 1;
	public static final int TYPE_INSTALL_UPGRADE = 2;
	
	int mViewType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_alert_act);
		mViewType = getIntent().getIntExtra("Type", TYPE_MANUAL_CONFIRM_LOGIN);
		loadControls();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		finish();
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
		if(mViewType == TYPE_MANUAL_CONFIRM_LOGIN)
		{
			// In the logout type only "sure" acts; "cancel" just closes the screen.
			if (v.getId() == R.id.sure)
				BaseFrameUser.logout(this);
		}
		else if(mViewType == TYPE_INSTALL_UPGRADE)
		{
			if (v.getId() == R.id.sure)
				Upgrader.get().installNow(this); 
			else if(v.getId() == R.id.cancel)
				Upgrader.get().noticeLater();
		}
		
		finish();
	}
	
	private void loadControls()
	{
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		if(mViewType == TYPE_INSTALL_UPGRADE)
		{
			((TextView)findViewById(R.id.title)).setText("升级提示:");
			((TextView)findViewById(R.id.des)).setText("新版本下载完毕,现在安装？");
			((Button)findViewById(R.id.sure)).setText("确定");
			((Button)findViewById(R.id.cancel)).setText("稍后提醒");
			// The cancel button is made visible only in upgrade mode, after its text changes.
			findViewById(R.id.cancel).setVisibility(View.VISIBLE);
		}
	}
}
