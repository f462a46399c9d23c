/*
 * Requests a client-credentials access token by POSTing the app id, secret and grant type to the
 * token endpoint, adding scope and state only when they are non-null; the listener wraps the
 * caller's callback to handle the response.
 */
package cn.lorrizo.api;

import android.os.Bundle;

import cn.lorrizo.api.http.Callback;
import cn.lorrizo.api.http.HttpHelper;
import cn.lorrizo.api.http.requestlistener.AccessTokenRequestListener;

public final class EmpAPI {
	private EmpAPI() {
	}

	public static void getAccessToken(String appId, String appSecret,
			String scope, String state, Callback callback) {
		Bundle parameters = new Bundle();
		parameters.putString("app_id", appId);
		parameters.putString("app_secret", appSecret);
		parameters.putString("grant_type", "client_credentials");
		if (scope != null) {
			parameters.putString("scope", scope);
		}
		if (state != null) {
			parameters.putString("state", state);
		}
		HttpHelper.doPost("https://oauth.api.189.cn/emp/oauth2/access_token", null, parameters,
				new AccessTokenRequestListener(callback));
	}

}
