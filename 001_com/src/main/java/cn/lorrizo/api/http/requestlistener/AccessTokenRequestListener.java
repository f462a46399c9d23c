/*
 * Turns the reply text from HttpHelper.doPost into a Callback result. It runs on doPost's worker
 * thread.
 */
package cn.lorrizo.api.http.requestlistener;

import android.os.Bundle;

import cn.lorrizo.api.http.Callback;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析令牌应答(JSON)：含access_token为成功，其余交给Callback.onFail
 */
public class AccessTokenRequestListener {
	Callback mCallback;

	public AccessTokenRequestListener(Callback callback) {
		mCallback = callback;
	}

	public void onComplete(String response) {
		try {
			// Text that is not a JSON object throws JSONException, which is reported through
			// onException.
			JSONObject json = new JSONObject(response);
			if (json.has("access_token")) {
				Bundle values = new Bundle();
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					// optString turns every value, numbers included, into text, so callers read
					// each field as a String.
					values.putString(key, json.optString(key));
				}
				mCallback.onSuccess(values);
			} else {
				// When res_message is absent, the whole reply text becomes the failure message.
				mCallback.onFail(json.optString("res_message", response));
			}
		} catch (JSONException e) {
			onException(e);
		}
	}

	public void onException(Exception e) {
		// The message may be null for exceptions that carry none.
		mCallback.onFail(e.getMessage());
	}
}
