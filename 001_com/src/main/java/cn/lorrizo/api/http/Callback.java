/*
 * AccessTokenRequestListener calls exactly one of these methods for each reply or error it
 * handles.
 */
package cn.lorrizo.api.http;

import android.os.Bundle;

/**
 * 获取令牌的结果：成功时带回应答的各个字段(access_token等)，失败时带回说明
 */
public interface Callback {
	void onSuccess(Bundle values);

	void onFail(String message);
}
