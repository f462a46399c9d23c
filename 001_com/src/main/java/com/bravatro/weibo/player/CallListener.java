package com.bravatro.weibo.player;

import android.content.Context;
import android.content.Intent;

/**
 * Told of a phone call while a video plays; CallReceiver hands it the phone-state broadcast.
 */
public interface CallListener {
	public void onReceive(Context context, Intent intent);
}
