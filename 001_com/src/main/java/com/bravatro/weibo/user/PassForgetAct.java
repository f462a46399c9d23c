/*
 * Password recovery screen: the user enters the email or phone number bound to the account. The
 * sure button checks the input as an email first and then as a phone number, records which check
 * passed in mEmail, and starts AsyncRequest. That task sends the matching UserService request and
 * toasts either success or the server's error description.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 忘记密码 界面
 *
 */
public class PassForgetAct extends Activity implements View.OnClickListener {

	EditText mBindEdit;
	
	/**
	 * Set by onClick before each request and read by AsyncRequest on its background thread.
	 */
	boolean mEmail=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.pass_forget, BaseFrame.BAR_VISIBLE_BACK, "找回密码");
		findViewById(R.id.container_view).setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.bg_float));
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.sure:
			String input = mBindEdit.getText().toString().trim();
			
			if(input.length()==0)
			{
				Toast.makeText(this, "请输入已绑定的邮箱或手机号", Toast.LENGTH_SHORT).show();
				break;
			}
			mEmail = true;
			// The checkers return null for valid input; the phone check runs only when the email
			// check fails, and the input is rejected only when both fail.
			String err = ValidateHelper.checkEmali(input);
			if(err!=null)
			{
				err = ValidateHelper.checkTel(input);
				mEmail = false;
			}
			
			if(err != null)
			{
				Toast.makeText(this, "您输入的信息格式不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			
			new AsyncRequest().execute();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void loadControls() {
		mBindEdit=(EditText)findViewById(R.id.bindEntity);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
	}
	
	/**
	 * 服务器操作 异步执行，提交密码找回请求到服务器
	 *
	 */
	private class AsyncRequest extends LoaderAsyncTask {
		public AsyncRequest() {
			super(PassForgetAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service=new UserService();
			this.mService=service;
			// The text field is read again here, so the value sent is whatever the field holds
			// when the task runs.
			return mEmail?service.passwordFindByEmail(mBindEdit.getText().toString().trim()):service.passwordFindByTel("",mBindEdit.getText().toString().trim());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mToast.show("已成功发送密码找回请求,请注意查收！", Toast.LENGTH_SHORT);
			} else {
				String err=null;
				// When the service gives no error description, a generic failure message is shown
				// instead.
				if(this.mService!=null)
					err = this.mService.getErrDes();
				mToast.show(err==null?"操作失败！":err, Toast.LENGTH_SHORT);
			}
		}
	}
}
