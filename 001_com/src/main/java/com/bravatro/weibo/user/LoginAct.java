/*
 * Logs in through AsyncLogin with a typed account and password, or as the fixed visitor account,
 * and opens the password and registration pages. loadControls wires the buttons, sets the
 * sub-title, and hides visitor login unless the app is in guest login. It also fills the account
 * field's suggestions from names saved after earlier logins. Only one AsyncLogin runs at a time:
 * while it is active every click, Back included, is ignored, and onDestroy asks it to stop.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 本站账号登录：邮箱或昵称加密码。"SelfMelrato"为false时登录应用自有账号(账号id 1)
 */
public class LoginAct extends Activity implements View.OnClickListener {

	AutoCompleteTextView mAccount;
	EditText mPw;
	AutoCompletion mAutoCompletion;
	/**
	 * Read from the "SelfMelrato" extra, which defaults to true. It decides both the account id
	 * sent with the login and the sub-title text.
	 */
	boolean mSelfMelrato;
	AsyncLogin mLoginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.login, BaseFrame.BAR_VISIBLE_BACK, getResources().getString(R.string.title_main));
		findViewById(R.id.container_view).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_float));
		mSelfMelrato = getIntent().getBooleanExtra("SelfMelrato", true);
		loadControls();
	}

	@Override
	protected void onDestroy() {
		if (mLoginTask != null && mLoginTask.isActive())
			mLoginTask.requestStop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (mLoginTask != null && mLoginTask.isActive())
			return;// 登录过程中不再响应
		switch (v.getId()) {
		case R.id.sure:
			String name = mAccount.getText().toString().trim();
			String pw = mPw.getText().toString().trim();
			if (name.length() == 0 || pw.length() == 0) {
				Toast.makeText(this, "请输入您的账号和密码!", Toast.LENGTH_SHORT).show();
			} else {
				// With mSelfMelrato the account id is null; otherwise it is
				// SyncAccount.ID_melrato_custom as a string.
				mLoginTask = new AsyncLogin(name, pw, mSelfMelrato ? null : SyncAccount.ID_melrato_custom + "");
				mLoginTask.execute();
			}
			break;
		case R.id.btn_visitor:
			// Visitor login sends a fixed name and password with no account id. onPostExecute
			// recognises it by that name and does not save it as a suggestion.
			mLoginTask = new AsyncLogin("Visitor*User", "no", null);
			mLoginTask.execute();
			break;
		case R.id.pw_find:
			startActivity(new Intent(this, PassForgetAct.class));
			break;
		case R.id.btn_regist:
			String[] items = new String[] { "邮箱地址注册", "手机号码注册", "取消" };
			// The third item, cancel, matches neither branch, so tapping it only closes the list.
			new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						startActivity(new Intent(LoginAct.this, RegistEmailAct.class));
					} else if (which == 1) {
						startActivity(new Intent(LoginAct.this, RegistSmsAct.class));
					}
				}
			}).create().show();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void loadControls() {
		int[] ids = new int[] { R.id.back, R.id.sure, R.id.pw_find, R.id.btn_regist, R.id.btn_visitor };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		((TextView) findViewById(R.id.title_sub)).setText((mSelfMelrato ? ""
				: getResources().getString(R.string.app_name_cn)) + "账号登录");
		mAccount = (AutoCompleteTextView) findViewById(R.id.email);
		mPw = (EditText) findViewById(R.id.password);
		// 游客身份才提供游客登录
		if (!Prefers.getPrefers().isGuestLogin())
			findViewById(R.id.layout_visitor_top).setVisibility(View.GONE);
		mAutoCompletion = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_LOGIN_NAME);
		String[] autos = mAutoCompletion.getAutos();
		// With no saved names the field gets no adapter and shows no suggestions.
		if (autos != null) {
			mAccount.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, autos));
		}
	}

	private class AsyncLogin extends LoaderAsyncTask {
		String name, pw, accountId;
		LoginUser loginUser;

		public AsyncLogin(String name, String pw, String accountId) {
			super(LoginAct.this);
			this.name = name;
			this.pw = pw;
			this.accountId = accountId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService = new UserService();
			mService = userService;
			loginUser = userService.login(name, pw, accountId);
			// A null LoginUser from the service means the login failed.
			return loginUser != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null)
				result = false;
			if (result) {
				// The name is saved only after a successful login, so the next visit suggests it
				// in the account field.
				loginUser.loginPost(Long.MAX_VALUE, LoginAct.this);
				if (!"Visitor*User".equals(name))
					mAutoCompletion.save(name);
			}
			// 失败时显示服务器给出的原因(如密码错误)
			super.onPostExecute(result);
		}
	}
}
