/*
 * Opens the AuthView page with the app id and redirect address and waits for its result. A
 * returned access token goes to AsyncOathLogin along with the cached SyncAccount and the AsUser
 * flag. The activity shows nothing itself; it closes when authorization fails or when the login
 * task reports failure.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.lorrizo.api.AuthView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.SyncAccount;

/**
 * 189账号登录或绑定：AuthView打开授权页，跳转地址带回的access_token交给AsyncOathLogin
 */
public class Login189Act extends Activity {
	final String appid = "YOUR_189_APP_ID";
	final String redirect = "http://www.melrato.example/";
	SyncAccount mSyncAccount;
	boolean mAsUser;
	AsyncOathLogin mAsyncLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a SyncAccount cached under this key there is nothing to log in to, so the page
		// closes before AuthView is opened.
		mSyncAccount = (SyncAccount) CacheService.get("SyncAccount", true);
		mAsUser = getIntent().getBooleanExtra("AsUser", false);
		if (mSyncAccount == null) {
			finish();
			return;
		}
		Intent intent = new Intent(this, AuthView.class);
		intent.putExtra("app_id", appid);
		intent.putExtra("redirect_uri", redirect);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String token = data == null ? null : data.getStringExtra("access_token");
		// A missing result intent, a cancel, or a token of one character or less all count as
		// failed authorization.
		if (resultCode == RESULT_OK && token != null && token.length() > 1) {
			mAsyncLogin = new AsyncOathLogin(mAsUser, this, token, mSyncAccount) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// 失败时关闭这个没有界面的页面
					if (!result)
						finish();
				}
			};
			mAsyncLogin.execute();
		} else {
			Toast.makeText(this, mSyncAccount.accountName + "-授权失败...", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Only a task that is still running is asked to stop.
		if (mAsyncLogin != null && mAsyncLogin.isActive())
			AsyncOathLogin.wishStopPrev();
		super.onDestroy();
	}
}
