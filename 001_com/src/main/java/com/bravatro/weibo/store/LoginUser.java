/*
 * After login, decides which screen the app opens next and can show an invite dialog first. On the
 * normal path, loginPost caches the user and stores the expiry. When the user_group_add cache
 * entry exists, it skips that and opens the user management screen with this object as an extra.
 * InviteToAccount posts the edited message on a background thread; whichever button is pressed, it
 * finishes the current activity and then starts the prepared intent.
 */
package com.bravatro.weibo.store;

import a.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.user.UserManageAct;

public class LoginUser extends Base {
	private static final long serialVersionUID = -295160599995926832L;
	/** 用户名, 密码 */
	public String user, pw;
	public boolean inviteToAccount;

	public String userTocken;
	public String accountId;

	public void loginPost(long oauthExpire, Activity act) {
		boolean toManageActivity = CacheService.get("user_group_add", true) != null;
		if (!toManageActivity) {
			CacheService.getService().cacheUser(this);
			Prefers.getPrefers().setValue("61", oauthExpire);
		}
		Intent intent;
		intent = new Intent(act, LoginChoiceAct.class);
		Intent resultIntent = new Intent(act, Config.DEFAULT_INTENT_CLASS);
		intent.putExtra("RedirectIntent", resultIntent);
		intent.putExtra("IsFinish", true);
		if (toManageActivity) {
			// This replaces the choice intent, so RedirectIntent and IsFinish are dropped on the
			// management path; the flags below apply to whichever intent is kept.
			intent = new Intent(act, UserManageAct.class).putExtra("LoginUser", this);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The dialog takes over starting the intent, so returning here keeps it from being
		// launched twice.
		if (inviteToAccount && String.valueOf(22).equals(accountId)) {
			new InviteToAccount().show(act, intent);
			return;
		}
		act.startActivity(intent);
	}

	public void bindPost() {}

	/**
	 * 推荐给新浪微博好友的邀请对话框
	 */
	public static class InviteToAccount {
		public void show(final Activity context, final Intent intent) {
			View bindUser = LayoutInflater.from(context).inflate(R.layout.invite_to_account, null);
			final EditText msg = (EditText) bindUser.findViewById(R.id.invite_msg);
			msg.setText("我正在使用#快拍秀#移动视频分享应用，发视频一键同步到微博、QQ等社交网站，还能看卫视直播，推荐给你！ @kuaipaixiu快拍秀 官网:http://www.kuaipaixiu.example/idx/sina");
			AlertDialog dialog = new AlertDialog.Builder(context).setTitle("推荐给新浪微博好友").setView(bindUser)
					.setNegativeButton("发布到新浪微博", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread() {
								public void run() {
									// The network call runs off the main thread; the toast and
									// navigation below do not wait for its result.
									new UserService().inviteByOtherAccount(22, msg.getText().toString());
								}
							}.start();
							Toast.makeText(context, "已发送, 感谢您对快拍秀的支持！", Toast.LENGTH_SHORT).show();
							context.finish();
							if (intent != null) { 
								context.startActivity(intent);
							}
						}
					}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.finish();
							if (intent != null) { 
								context.startActivity(intent);
							}
						}
					}).create();
			// With cancel disabled, the user must press one of the two buttons, and each of them
			// finishes the activity and starts the intent.
			dialog.setCancelable(false);//键盘返回按钮不可用
			dialog.show();
		}
	}
}
