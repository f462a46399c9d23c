package com.bravatro.weibo.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bravatro.weibo.host.AppTestRunner;

import oms.dataconnection.helper.v15.ConnectByAp;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class NetManagerTest {

	@Test
	public void connectivityChangeWakesTheOmsConnectWithoutPlatformInterface() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectByAp connect = new ConnectByAp(app);
		assertFalse(connect.waitState(1));
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connect.waitState(1));
		assertNull(connect.mNetInterface);
		connect.disconnect();
	}
}
