/*
 * Registers a guest under a new nickname and password, then signs in as that account. onClick
 * validates the two fields and starts one RegistTask at a time. The task trims both fields when it
 * is built, checks the nickname on the service in the background, registers, and builds a
 * LoginUser from the token, id and profile in the reply. Back on the UI thread it either reports a
 * taken nickname or caches the user and moves on through RootAct. onDestroy asks a running task to
 * stop.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import a.Config;

import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 游客注册：游客做受限操作时来到这里，取昵称和密码注册后以新账号登录；已有账号的去登录
 */
public class GuestRegistAct extends Activity implements View.OnClickListener {
	EditText mNick, mPwd;
	RegistTask mRegistTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.guest_regist, BaseFrame.BAR_VISIBLE_BACK, "注册");
		findViewById(R.id.container_view).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_float));
		int[] ids = new int[] { R.id.back, R.id.sure, R.id.cancel };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		mNick = (EditText) findViewById(R.id.nick);
		mPwd = (EditText) findViewById(R.id.password);
	}

	@Override
	protected void onDestroy() {
		if (mRegistTask != null)
			mRegistTask.requestStop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			// A second tap while a registration is running is ignored, so only one request is in
			// flight.
			if (mRegistTask != null && mRegistTask.isActive())
				break;
			// The password is checked only when the nickname passes, so the toast shows just the
			// first failure.
			String err = ValidateHelper.chceckNick(mNick.getText().toString());
			if (err == null)
				err = ValidateHelper.checkPw(mPwd.getText().toString().trim());
			if (err != null) {
				Toast.makeText(this, err, Toast.LENGTH_LONG).show();
				break;
			}
			mRegistTask = new RegistTask();
			mRegistTask.execute();
			break;
		case R.id.cancel:// 已有账号：去登录
			startActivity(new Intent(this, LoginChoiceAct.class));
			finish();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private class RegistTask extends LoaderAsyncTask {
		/**
		 * The fields are copied when the task is built, so edits made while it runs do not change
		 * what is sent.
		 */
		String pw, nick;
		LoginUser loginUser;
		/**
		 * Set when the nickname is taken. doInBackground then returns true without registering,
		 * and onPostExecute tells the two successful outcomes apart by this flag.
		 */
		boolean bExistNick;
		AccountInfo mAccountInfo = new AccountInfo();

		public RegistTask() {
			super(GuestRegistAct.this);
			pw = mPwd.getText().toString().trim();
			nick = mNick.getText().toString().trim();
			mAccountInfo.nickName = nick;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService = new UserService();
			mService = userService;
			bExistNick = userService.checkNickExist(nick);
			if (bExistNick)
				return true;
			if (!userService.registSms(pw, mAccountInfo))
				return false;
			// The reply is read from the service's last XML. The user id element is parsed as a
			// long, and the nickname and password are kept on the LoginUser as they were entered.
			String xmlStr = userService.getXml();
			loginUser = new LoginUser();
			loginUser.userTocken = Helper.getXmlContent(xmlStr, ConstService.ELE_USER_TOKEN);
			loginUser.uid = Long.parseLong(Helper.getXmlContent(xmlStr, ConstService.ELE_USER_ID));
			loginUser.nickName = nick;
			loginUser.profile = Helper.getXmlContent(xmlStr, ConstService.ELE_USER_PROFILE);
			loginUser.user = nick;
			loginUser.pw = pw;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as a failure.
			if (result == null)
				result = false;
			if (result) {
				// A taken nickname puts the cursor back in the nickname field and returns before
				// anything is cached.
				if (bExistNick) {
					mNick.requestFocus();
					mToast.show("此昵称已被抢占了,改一个吧！", Toast.LENGTH_SHORT);
					return;
				}
				// 新账号替换游客身份，如登录一样缓存后经RootAct回到默认页（下面没有LoginChoiceAct接loginPost的跳转）
				CacheService.getService().cacheUser(loginUser);
				Prefers.getPrefers().setValue("61", Long.MAX_VALUE);
				RootAct.forward(GuestRegistAct.this, Config.DEFAULT_INTENT_CLASS, false);
				finish();
			}
			super.onPostExecute(result);
		}
	}
}
