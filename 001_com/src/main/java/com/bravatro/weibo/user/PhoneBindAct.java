/*
 * Binds a phone number to the account, checks the code sent to it, or cancels an existing binding.
 * Each action sets mOp and starts LoadAsync, which calls the matching UserService method and then
 * switches between the bind form, the code-entry form and the cancel section. mPhone holds the
 * currently bound number; it starts from the intent extra "Phone" and is always handed back to the
 * caller through backOut, which is used by both the back button and the back key.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class PhoneBindAct extends Activity implements View.OnClickListener {

	EditText mEditPhone;
	EditText mEditVerifyCode;
	/**
	 * Null means no number is bound; set after a successful verification and set to "" after a
	 * cancel.
	 */
	String mPhone;
	//发送手机验证码
	final int OP_CODE_SEND = 0;
	//校验手机验证码
	final int OP_CODE_VERIFY = 1;
	//取消手机号绑定
	final int OP_CODE_CANCEL = 2;
	/**
	 * Read by the task in both doInBackground and onPostExecute, so it has to stay equal to the
	 * operation that task was started for.
	 */
	int mOp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.phone_bind, BaseFrame.BAR_VISIBLE_BACK, "绑定手机号");
		mPhone = getIntent().getStringExtra("Phone");
		loadControls();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through backOut so that the caller still receives the result extra.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			backOut();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			// 发送验证码到输入的手机号
			String err = ValidateHelper.checkTel(mEditPhone.getText().toString());
			if (err != null) {
				Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
				mEditPhone.requestFocus();
				break;
			}
			mOp = OP_CODE_SEND;
			new LoadAsync().execute();
			break;
		case R.id.back:
			backOut();
			break;
		case R.id.bind_cancel:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_help)
					.setTitle("确认取消当前手机号绑定?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mOp = OP_CODE_CANCEL;
							new LoadAsync().execute();
						}
					}).setNegativeButton("取消", null).show();
			break;
		// Skips straight to code entry and clears the phone field, so a later successful
		// verification takes the number from the reply's "bind_number".
		case R.id.verify_code_exist:
			findViewById(R.id.layout_phone_bind).setVisibility(View.GONE);
			findViewById(R.id.layout_verify_code).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.verify_code_notice)).setText("手机验证码已经存在了...");
			mEditPhone.setText("");
			break;
		case R.id.bind:
			// 绑定手机号
			if (mEditVerifyCode.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入您手机接收到的验证码", Toast.LENGTH_SHORT).show();
				mEditVerifyCode.requestFocus();
			} else {
				mOp = OP_CODE_VERIFY;
				new LoadAsync().execute();
			}
			break;

		case R.id.bind_again:
			findViewById(R.id.layout_phone_bind).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_verify_code).setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	
	
	/**
	 * The result is always RESULT_OK; the "Phone" extra is added whenever mPhone is non-null,
	 * including "" after a cancel.
	 */
	public void backOut(){
		Intent intent = new Intent();
		if(mPhone != null)
			intent.putExtra("Phone", mPhone);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private void loadControls() {
		findViewById(R.id.bind_cancel).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.bind).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.bind_again).setOnClickListener(this);
		findViewById(R.id.verify_code_exist).setOnClickListener(this);
		mEditPhone = (EditText) findViewById(R.id.phone);
		mEditVerifyCode = (EditText) findViewById(R.id.verify_code);
		// A bound number shows the cancel section; otherwise the bind form is shown and the cancel
		// section is hidden.
		if(mPhone != null){
			((TextView)findViewById(R.id.binded_notice)).setText("已绑定手机: "+mPhone);
		}else{
			findViewById(R.id.layout_phone_bind).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_phone_cancel).setVisibility(View.GONE);
		}
	}
	
	/**
	 * 服务器操作 异步执行，提交手机号绑定相关请求到服务器
	 * 
	 * 
	 */
	private class LoadAsync extends LoaderAsyncTask {

		public LoadAsync() {
			super(PhoneBindAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService = new UserService();
			Boolean success = false;
			this.mService = userService;
			
			if(mOp==OP_CODE_SEND){
				String tel = mEditPhone.getText().toString().trim();
				success = userService.bindPhone(tel);
			}else if(mOp == OP_CODE_VERIFY){
				String verifyCode = mEditVerifyCode.getText().toString().trim();
				success = userService.verifyPhone(verifyCode);
			}else if(mOp == OP_CODE_CANCEL){
				// Cancelling sends the number held in mPhone.
				success = userService.cancelBindPhone(mPhone);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure.
			if (result == null)
				result = false;
			if (result) {
				if(mOp == OP_CODE_SEND){
					mToastStr = "验证码已向绑定的手机发送";
					findViewById(R.id.layout_phone_bind).setVisibility(View.GONE);
					findViewById(R.id.layout_verify_code).setVisibility(View.VISIBLE);
					TextView verifyCodeNotice = (TextView)findViewById(R.id.verify_code_notice);
					verifyCodeNotice.setText("验证码已发向手机"+mEditPhone.getText()+",如果十分钟后仍没收到验证码短信,请重新绑定！");
				}else if(mOp == OP_CODE_VERIFY){
					mToastStr = "手机号码已经绑定成功";
					mPhone = mEditPhone.getText().toString().trim();
					// The phone field is empty when code entry was reached through
					// verify_code_exist, so the number is taken from the server reply instead.
					if (mPhone.length() == 0)
						mPhone = Helper.getXmlContent(this.mService.getXml(), "bind_number");
					backOut();
				}else if(mOp == OP_CODE_CANCEL){
					mToastStr = "已成功取消绑定手机号:"+mPhone;
					// Set to empty rather than null, so backOut still returns an empty "Phone"
					// extra.
					mPhone = "";
					findViewById(R.id.layout_phone_bind).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_phone_cancel).setVisibility(View.GONE);
				}
			}
			super.onPostExecute(result);
		}
	}
}
