package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the QQ open SDK's sign-in (com.tencent.tauth.TencentOpenAPI2): no QQ page is shown; the
 * sign-in succeeds at once and, as the SDK does when its page closes, the result comes back later as the
 * broadcast "com.tencent.auth.BROWSER" with an access token for this app id.
 */
public class TencentOpenAPI2 {

	public static void logIn(final Context context, String openId, String scope, final String appId,
			String target, Object arg5, Object arg6, Object arg7) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Intent intent = new Intent("com.tencent.auth.BROWSER");
				intent.putExtra("access_token", "qq-" + appId);
				context.sendBroadcast(intent);
			}
		});
	}
}
