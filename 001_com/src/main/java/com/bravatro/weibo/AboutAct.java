package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.config.MyEnvironment;

public class AboutAct extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.about, 8, "关于我们");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		
		ImageView logoPoster = (ImageView) findViewById(R.id.logo_poster);
		logoPoster.setImageDrawable(SkinDef.APP_CP == "0" ? MyEnvironment
				.getDrawable(R.drawable.logo_p) : getResources().getDrawable(
				R.drawable.logo_p));
		// Shows "版本 V2.5.3" from fixed digits, so it must be edited by hand.
		StringBuilder sBuilder = new StringBuilder("版本 V");
		sBuilder.append(2).append(".");
		sBuilder.append(5).append(".");
		sBuilder.append(3);
		((TextView) findViewById(R.id.version)).setText(sBuilder
				.toString());
 
		// True only when APP_CP equals "0".
		boolean melratoSelf = "0".equals(SkinDef.APP_CP);
		 
		((TextView) findViewById(R.id.os_txt)).setText(melratoSelf ? new StringBuilder(
				getResources().getString(R.string.app_name_cn)).append("Android版")
				.toString() : "Android版");
		// INVISIBLE keeps the support row's space in the layout.
		findViewById(R.id.support).setVisibility (melratoSelf ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.layout_copyright).setVisibility(melratoSelf ? View.VISIBLE : View.GONE);
	}
}
