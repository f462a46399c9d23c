/*
 * Small text-editing screen. It shows the keyboard at once and fills the title and text from the
 * "Title" and "Content" extras. On confirm it returns the edited text as "Content" with RESULT_OK.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 简单文本输入,用于修改简介
 * 
 */
public class InputAct extends Activity implements View.OnClickListener {
	EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.input,8,"简介修改");
		loadControls();
		// Opens the soft keyboard as soon as the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.submit:
				// Only the confirm button sets a result, so Back leaves the caller with the
				// default cancelled result.
				setResult(RESULT_OK, new Intent()
						.putExtra("Content",mEditText.getText().toString()));
				finish();
				break;
		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		Button btn = (Button) findViewById(R.id.submit);
		btn.setVisibility(View.VISIBLE);
		btn.setText("确  定");
		btn.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.content);

		Intent intent = getIntent();
		if (intent != null) {
			((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("Title"));
			mEditText.setText(intent.getStringExtra("Content"));
		}
	}

}
