/*
 * Finishes a third-party authorization in one of two modes. In login mode it signs in with the
 * token and hands the result to LoginUser.loginPost. In binding mode it marks the account as
 * bound. For a guest with an unregistered account, it also stores the token as the cached login,
 * or else sets "GuestRegist" for AccountManageAct to react to. Afterwards it either shows the Sina
 * invite dialog or closes the calling screen.
 */
package com.bravatro.weibo.user;

import android.app.Activity;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 第三方平台 授权后操作
 */
public class AsyncOathLogin extends LoaderAsyncTask {

	LoginUser loginUser;
	SyncAccount mSyncAccount;
	String mAccessToken;
	boolean mAsUser;
	Activity mActivity;

	/**
	 * 
	 * @param asUser
	 *            false: 绑定第三方平台账号，true：第三方平台授权登录
	 * @param activity
	 *            某登录界面
	 * @param token
	 *            某平台给出的令牌String
	 * @param syncAccount
	 *            某第三方平台
	 */
	public AsyncOathLogin(boolean asUser, Activity activity, String token,
			SyncAccount syncAccount) {
		super(asUser ? R.string.txt_updating : R.string.txt_loading, activity);
		mAsUser = asUser;
		mAccessToken = token;
		mSyncAccount = syncAccount;
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mService = new UserService();
		if (mAsUser) {
			loginUser = ((UserService) mService).login("OAth*User",
					mAccessToken, mSyncAccount.accoutId + "");
			if (null != loginUser) {
				// The invite flag from the login result is copied onto the account so that
				// onPostExecute can check it.
				mSyncAccount.inviteMe = loginUser.inviteToAccount;
				return true;
			}
		} else { // 绑定
			return ((UserService) mService).addBindingAccount(mSyncAccount,
					"OAth*User", mAccessToken);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			if (mAsUser) {
				if (mSyncAccount.inviteMe) {
					mToast.cancel();
				}
				// In login mode the calling activity is not closed here; that is left to
				// loginPost.
				loginUser.loginPost(Long.MAX_VALUE, mActivity);
			} else {
				SyncAccountService.getService().AsyncLoadSyncAcc();
				mToastStr = mSyncAccount.accountName + "授权成功!";
				mSyncAccount.binded = 1;
				if (null != mSyncAccount.checkImg) {
					mSyncAccount.checkImg.setSelected(true);
				}
				if (Prefers.getPrefers().isGuestLogin()) { // 若是游客身份登录
					// Reads the XML of the binding call just made. "virgin" equal to "1" means the
					// account is not registered yet.
					String xmlString = ((UserService) mService).getXml();
					if ("1".equals(Helper.getXmlContent(xmlString, "virgin"))) { // 未被注册过
						String nick = Helper.getXmlContent(xmlString, "nick");
						if (null != nick && nick.length() > 0) {
							Prefers.getPrefers().setValue("61", Long.MAX_VALUE);
							LoginUser loginUser = CacheService.getLoginUser();
							// The cached login user gets the platform nickname and the token
							// credentials, so later logins can use the account just bound.
							loginUser.nickName = nick;
							loginUser.user = "OAth*User";
							loginUser.pw = mAccessToken;
							loginUser.accountId = mSyncAccount.accoutId + "";

							CacheService.getService().cacheUser(loginUser);
							mToastStr += "\n您已可以用刚刚绑定的 "
									+ mSyncAccount.accountName + "账号 登录";
						}
					} else {
						CacheService.set("GuestRegist", "1");//已被注册
					}
				}
				// In binding mode inviteMe is only the value an earlier login stored on this
				// account, because binding does not set it.
				if (mSyncAccount.accoutId == SyncAccount.ID_sina && mSyncAccount.inviteMe) {
					new LoginUser.InviteToAccount().show(mActivity, null);
					mToast.cancel();
				} else {
					mActivity.finish();
				}
			}
		}
		super.onPostExecute(result);
	}
}
