package com.bravatro.weibo.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.bravatro.weibo.config.MyEnvironment;

/**
 * Declared in the manifest for the phone-state broadcast. A ringing or answered call is handed
 * to the player that set MyEnvironment.callListener; the end of a call is not.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CallListener l = MyEnvironment.callListener;
		if (l != null && !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
			l.onReceive(context, intent);
	}
}
