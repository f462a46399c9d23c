/*
 * Logs in with, or binds, a QQ account through the TencentOpenAPI2 SDK. The first onResume starts
 * the SDK login and registers AuthReceiver for the "com.tencent.auth.BROWSER" broadcast. The
 * receiver stores access_token and runs AsyncLogin, which logs in as that account or binds it to
 * the current user, depending on AsUser. A later onResume schedules a close one second later
 * through MyHandler, unless the broadcast has already ended authorization. After five seconds, a
 * touch or the back key can close the screen.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.tencent.tauth.TencentOpenAPI2;

/**
 * 使用qq官方sdk登录...
 */
public class LoginQQAct extends Activity {
	/**
	 * Comma-separated permissions passed as the SDK's scope argument.
	 */
	final String scope = "get_user_info,get_info,get_fanslist,get_idollist,add_t,add_pic_t,add_share,add_idol";
	final String appid = "YOUR_QQ_APP_ID";
	SyncAccount mSyncAccount;
	boolean mAsUser;
	private AuthReceiver receiver;
	
	/**
	 * Filled by AuthReceiver before AsyncLogin runs. It serves as the password for login or as the
	 * token for binding.
	 */
	String mAccessToken;
	
	AsyncLogin mAsyncLogin;
	MyHandler mHandler = new MyHandler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mSyncAccount = (SyncAccount) CacheService.get("SyncAccount", true);
		mAsUser = intent.getBooleanExtra("AsUser", false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// receiver doubles as a first-run flag. Later resumes, such as returning from the SDK,
		// start the one-second close timer and the wait clock.
		if(receiver==null) {
			auth();
			registerIntentReceivers();
		} else {
			mHandler.sendEmptyMessageDelayed(100, 1000);
			mWaitStart = System.currentTimeMillis();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterIntentReceivers();
		if(mAsyncLogin!=null&&mAsyncLogin.isActive())
			AsyncLogin.wishStopPrev();
		super.onDestroy();
	}

	private class AsyncLogin extends LoaderAsyncTask {

		LoginUser loginUser;
		@SuppressWarnings("deprecation")
		public AsyncLogin() {
			super(mAsUser ? R.string.txt_updating : R.string.txt_loading, LoginQQAct.this);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service;
			mService = service = new UserService();
			Boolean result;
			// With AsUser, the token is used as credentials for a login tagged with the account
			// id. Otherwise, addBindingAccount's own Boolean is returned.
			if(mAsUser) {
				loginUser = service.login("OAth*User", mAccessToken, mSyncAccount.accoutId+"");
				result= (loginUser!=null)?true:false;
			} else result = service.addBindingAccount(mSyncAccount, "OAth*User", mAccessToken);
			return result;
		}
		
		protected void onPostExecute(Boolean result) {
			if(result) {
				if(mAsUser)
					loginUser.loginPost(Long.MAX_VALUE, LoginQQAct.this);
				else {
					// Binding path: reloads the accounts in the background, marks this SyncAccount
					// instance as bound and selects its check image if one is attached.
					SyncAccountService.getService().AsyncLoadSyncAcc();
					mToastStr = mSyncAccount.accountName + "授权成功!";
					mSyncAccount.binded = 1; //更新本实例的状态:
					if(mSyncAccount.checkImg!=null) mSyncAccount.checkImg.setSelected(true); //及时显示
					// In guest mode the reply decides what happens next. A virgin value of "1"
					// plus a non-empty nick rewrites the cached guest user to log in with this
					// token. Any other virgin value sets the "GuestRegist" cache flag.
					if(Prefers.getPrefers().isGuestLogin()) { //游客状态时，建立极简账户:
						String virgin = Helper.getXmlContent(mService.getXml(), "virgin");
						if("1".equals(virgin)) {
							String nick = Helper.getXmlContent(mService.getXml(), "nick");
							if(nick!=null&&nick.length()>0) {
								Prefers.getPrefers().setValue("61", Long.MAX_VALUE);
								LoginUser user = (LoginUser)CacheService.getLoginUser();
								user.nickName = nick;
								user.user = "OAth*User";
								user.pw = mAccessToken;
								user.accountId = mSyncAccount.accoutId + "";
								CacheService.getService().cacheUser(user); //写入极简用户：
								mToastStr += "\n您已可以用刚刚绑定的 " + mSyncAccount.accountName + "账号 登录";
							}
						} else {
							CacheService.set("GuestRegist", "1");
						}
					}
				}
			}
			super.onPostExecute(result);
			// Closes after the base post-processing, whether the result was true or false.
			finish();
		}
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		validWaitTime();
		// Back is consumed until mAuthOver is set, by the broadcast, the timer or this wait check.
		return keyCode == KeyEvent.KEYCODE_BACK && !mAuthOver ? true : super.onKeyDown(keyCode, event);
	}
	
	boolean mAuthOver;
	long mWaitStart;
	public boolean onTouchEvent(MotionEvent event) {
		validWaitTime();
		if(mAuthOver) finish(); //授权完成后，任何时候，第一次操作后，都帮他关闭返回:
		return true;
	}
	/**
	 * mWaitStart is 0 until a later onResume sets it, so before then the first call marks
	 * authorization over.
	 */
	private void validWaitTime() {
		if(System.currentTimeMillis() - mWaitStart > 5000)
			mAuthOver = true;
	}
	
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Message 100 is the delayed close from onResume. It does nothing if authorization is
			// already over.
			case 100:
				if(!mAuthOver) {
					finish(); //若未被广播拦截的话，自动关闭
					mAuthOver = true;
				}
				break;
			}
		}
		
	}
	
	private void auth() {
		// The open id is passed as null.
		String mOpenId = null;
		
		TencentOpenAPI2.logIn(getApplicationContext(), 
				mOpenId, 
				scope, //权限范围
				appid, 
				"_self",
				null,
				null,
				null);
	}
	
	private void registerIntentReceivers() {
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		// From Android 13, runtime receivers need an export flag. RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	private void unregisterIntentReceivers() {
		unregisterReceiver(receiver);
	}	
	
	public class AuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Setting mAuthOver before branching stops the one-second timer from closing the
			// screen. A missing or empty token logs the error fields and closes.
			Bundle exts = intent.getExtras();
			mAccessToken = exts.getString("access_token");
			String error_ret = exts.getString("error");//error/error_description可不获取
			String error_des = exts.getString("error_description");
			mAuthOver = true;
			if (mAccessToken != null && mAccessToken.length()>0) {
				mAsyncLogin = new AsyncLogin();
				mAsyncLogin.execute();
			} else {
				Logger.e("qq authReceiver err:" + error_ret + "," + error_des);
				finish();
			}
		}
	}
}
