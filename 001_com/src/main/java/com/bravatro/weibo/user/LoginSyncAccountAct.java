/*
 * Lets the user either log in with, or bind to the current user, a third-party sync account that
 * another screen places in CacheService under "SyncAccount"; the intent extra "AsUser" chooses
 * which. AsyncLogin captures the trimmed name and password when it is built, calls UserService on
 * a background thread, and in onPostExecute updates the shared SyncAccount, the cached login user
 * and the autocomplete history. If no account is cached, the screen closes at once without
 * building its controls. At most one login task runs at a time, and it is asked to stop when the
 * activity is destroyed.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class LoginSyncAccountAct extends Activity implements View.OnClickListener {

	BaseFrame mBaseFrame;
	EditText mPw;
	AutoCompleteTextView mAccount;
	AutoCompletion mAutoCompletion;
	/**
	 * Shared with AsyncLogin, which writes inviteMe and binded into this same object on success,
	 * so other holders of the cached account see the change.
	 */
	SyncAccount syncAccount;
	/**
	 * True runs UserService.login as this account; false binds the account through
	 * addBindingAccount.
	 */
	boolean mAsUser;
	AsyncLogin mLoginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.login_sync_account, BaseFrame.BAR_VISIBLE_BACK,
				getResources().getString(R.string.title_main));
		findViewById(R.id.container_view).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_float));
		
		// The account comes through the cache, not the intent; when it is null, onCreate falls to
		// finish() and the fields below stay unset.
		syncAccount = (SyncAccount) CacheService.get("SyncAccount", true);
		mAsUser = getIntent().getBooleanExtra("AsUser", false);
		if (syncAccount != null) {
			((TextView) findViewById(R.id.account_title))
					.setText(syncAccount.accountName + "账号登录");
			SyncAccountService.getService().drawLogo(
					(ImageView) findViewById(R.id.account_icon), syncAccount);
			loadControls();
			fillValues();
		} else
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on return from the SMS screen that the registration dialog starts with request code
		// 100, the only activity started for a result here.
		String msg = "用户名和密码将在1分钟内以短信形式发送到您的手机,请注意查收，如一分钟内未收到短信下行,请使用手机号码作为用户,"
				+ "手机号码后六位作为密码尝试登录。";
		new AlertDialog.Builder(this).setTitle("注册微博")
				.setMessage(msg).setPositiveButton("确定", null).show();
	}

	@Override
	protected void onDestroy() {
		// The task reads this activity's fields and views, so a running one is asked to stop
		// before the activity goes away.
		if (mLoginTask != null && mLoginTask.isActive())
			mLoginTask.requestStop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			// Presses while a login is still active are ignored, which prevents a second
			// concurrent request.
			if ((mLoginTask == null || !mLoginTask.isActive())) {
				// Both fields are trimmed, so whitespace-only input counts as empty, matching the
				// trimming AsyncLogin applies.
				if (mAccount.getText().toString().trim().length() == 0
						|| mPw.getText().toString().trim().length() == 0) {
					Toast.makeText(this, "请输入您的账号和密码!", Toast.LENGTH_SHORT)
							.show();
				} else {
					mLoginTask = new AsyncLogin(this);
					mLoginTask.execute();
				}
			}
			break;
		case R.id.cancel:
		case R.id.back:
			finish();
			break;

		case R.id.sina_regist:
			String msg = "发短信注册新浪微博,费用0.1元,由运营商收取。\n"
					+ "1.发送注册短信新浪不收取任何费用,您仅需支付由运营商收取的标准短信费。\n"
					+ "2.手机号仅用于个人登录，其他用户不可见。";
			new AlertDialog.Builder(this).setTitle("注册微博")
					.setMessage(msg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String sms = "我正在使用#vlook微录客#手机客户端分享视频到新浪微博,简单方便,节省流量。你也一起来玩吧！@vlook微录客";
							// The number is picked by getSinaSmsRegist, and the reply notice is
							// shown in onActivityResult.
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
									.parse("smsto:" + getSinaSmsRegist()));
							intent.putExtra("sms_body", sms);
							startActivityForResult(intent, 100);
						}
					}).setNegativeButton("取消", null).show();
			break;

		default:
			break;
		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);

		mAccount = (AutoCompleteTextView) findViewById(R.id.account);
		mPw = (EditText) findViewById(R.id.password);
		mAccount.setHint("您的" + syncAccount.accountName + "账号");
		mPw.setHint("您的" + syncAccount.accountName + "密码");
		mPw.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Runs on both gaining and losing focus.
				AnimationMoveOut ani = new AnimationMoveOut(findViewById(R.id.layout_head));
				ani.execte();
			}
		});

		findViewById(R.id.sina_regist).setVisibility(View.GONE);
	}

	private void fillValues() {
		// Index 0 holds the saved account name and index 2 the saved account id as a string; the
		// name is prefilled only when that id matches this account, e.g. "3" for accoutId 3.
		String[] values = Prefers.getPrefers().getLoginAccount();
		if (values[0] != null && values[2] != null
				&& values[2].equals(syncAccount.accoutId + "")) {
			mAccount.setText(values[0]);
		}
		// A null suggestion list leaves the field without a dropdown; names are added through
		// save(name) after a successful login.
		mAutoCompletion = AutoCompletion.getInstance(0);
		String[] autos = mAutoCompletion.getAutos();
		if (autos != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, autos);
			mAccount.setAdapter(adapter);
		}
	}

	private String getSinaSmsRegist() {
		String op = NetManager.getOperator();
		String ret;
		// The operator string's prefix picks the number: "186…" gives SINA_UNICOM, "189…" gives
		// SINA_CT, anything else SINA_CMCC.
		if (op.startsWith("186"))
			ret = ServerConst.SINA_UNICOM;
		else if(op.startsWith("189"))
			ret = ServerConst.SINA_CT;
		else
			ret = ServerConst.SINA_CMCC;
		
		// Used when the chosen constant is null.
		if (ret == null)
			ret = "123987651032";
		return ret;
	}

	private class AsyncLogin extends LoaderAsyncTask {

		String name;
		String pw;
		LoginUser loginUser;

		public AsyncLogin(Context context) {
			super(context);
			// Read on the UI thread here so that doInBackground never touches the views.
			name = mAccount.getText().toString().trim();
			pw = mPw.getText().toString().trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService = new UserService();
			Boolean success = false;
			// Kept on the task so that onPostExecute can read the server's XML reply.
			this.mService = userService;
			if (mAsUser) {
				loginUser = userService.login(name, pw, syncAccount.accoutId
						+ "");
				if (loginUser != null) {
					syncAccount.inviteMe = loginUser.inviteToAccount;
					success = true;
				}
			} else
				success = userService.addBindingAccount(syncAccount, name, pw);
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure.
			if (result == null)
				result = false;

			if (result) {
				if (mAsUser) {
					if (syncAccount.inviteMe)
						mToast.cancel();
					loginUser.loginPost(Long.MAX_VALUE,
							LoginSyncAccountAct.this);
				} else {
					SyncAccountService.getService().AsyncLoadSyncAcc();
					mToastStr = syncAccount.accountName + "授权成功!";
					syncAccount.binded = 1;
					if (syncAccount.checkImg != null)
						syncAccount.checkImg.setSelected(true);

					// For guest sessions the reply's "virgin" flag decides the outcome: "1" with a
					// non-empty nick copies the bound name, password and account id into the
					// cached login user, so this account can be used to log in; any other value
					// sets "GuestRegist" to "1".
					if (Prefers.getPrefers().isGuestLogin()) {
						String verigin = Helper.getXmlContent(
								this.mService.getXml(), "virgin");
						if ("1".equals(verigin)) {
							String nick = Helper
									.getXmlContent(this.mService.getXml(),
											"nick");
							if (nick != null && nick.length() > 0) {
								LoginUser tokenUser = CacheService.getLoginUser();
								tokenUser.nickName = nick;
								tokenUser.user = name;
								tokenUser.pw = pw;
								tokenUser.accountId = syncAccount.accoutId + "";
								CacheService.getService().cacheUser(tokenUser);
								mToastStr += "\n您已可以用刚刚绑定的 " + syncAccount.accountName + "账号 登录";
							}
						} else {
							CacheService.set("GuestRegist", "1");
						}
					}
					// A Sina binding that carries an invite shows the invite dialog and keeps this
					// screen open; every other successful binding closes it.
					if (syncAccount.accoutId == SyncAccount.ID_sina
							&& syncAccount.inviteMe) {
						new LoginUser.InviteToAccount().show(
								LoginSyncAccountAct.this, null);
						mToast.cancel();
					} else
						finish();
				}
				// Only names that logged in or bound successfully are added to the autocomplete
				// history.
				mAutoCompletion.save(name);
			}
			super.onPostExecute(result);
		}

	}
}
