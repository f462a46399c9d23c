/*
 * Lets the user change the account password. The sure button checks only the new-password field,
 * then AsyncSubmit sends the old and new values through UserService.changePw off the main thread.
 * On success the new password is saved in Prefers under "Pass" and the screen closes.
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
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class PwModifyAct extends Activity implements View.OnClickListener {

	EditText mPwOld, mPwNew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.pass_modify, BaseFrame.BAR_VISIBLE_BACK, "修改密码");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure: {
			// Both fields are gathered by id so the loop below can skip index 0, the old password,
			// and check only the new one.
			int[] ids = new int[] { R.id.pw_old, R.id.pw_new };
			EditText[] edits = new EditText[ids.length];
			for (int i = 0; i < edits.length; i++) {
				edits[i] = (EditText) findViewById(ids[i]);
			}
			String str;
			// 旧密码不做校验，只校验新密码
			for (int i = 0; i < edits.length; i++) {
				if (i == 0)
					continue;
				str = edits[i].getText().toString();
				// checkPw returns null when the value is valid, otherwise an error text that is
				// reused for the toast.
				if ((str = ValidateHelper.checkPw(str)) != null) {
					edits[i].requestFocus();
					Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			new AsyncSubmit().execute();
			break;
		}
		case R.id.back:
			finish();
			break;
		}
	}

	private void loadControls() {
		for (int id : new int[] { R.id.back, R.id.sure }) {
			findViewById(id).setOnClickListener(this);
		}
		mPwOld = (EditText) findViewById(R.id.pw_old);
		mPwNew = (EditText) findViewById(R.id.pw_new);

		// When a SyncAcc value is stored, the hints say that no old password is needed, and focus
		// moves to the new field.
		if(Prefers.getPrefers().getValue("SyncAcc")!=null){
			mPwOld.setHint("无Vlook密码,无需输入");
			mPwNew.requestFocus();
			mPwNew.setHint("用于Vlook账号登录");
		}
	}

	private class AsyncSubmit extends LoaderAsyncTask {
		String pw_new;

		public AsyncSubmit() {
			super(PwModifyAct.this);
			// The new password is captured before execute and reused in onPostExecute when it is
			// saved.
			pw_new = ((EditText) findViewById(R.id.pw_new)).getText().toString().trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService res = new UserService();
			mService = res;
			return res.changePw(((EditText) findViewById(R.id.pw_old)).getText().toString().trim(), pw_new);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure. Only success saves the password, sets the toast
			// text and finishes.
			if (result == null)
				result = false;
			if (result) {
				Prefers.getPrefers().setValue("Pass", pw_new);
				mToastStr = "密码修改成功";
				finish();
			}
			super.onPostExecute(result);
		}
	}

}
