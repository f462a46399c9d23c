/*
 * Feeds the shadow connectivity manager one active network after another and checks how NetManager
 * classifies each: Wi-Fi, a mobile WAP access point with its proxy, a mobile net access point, a
 * network still connecting, and none at all. A second test checks that ConnectByAp's wait succeeds
 * only after a connectivity broadcast has been handled on the main looper.
 */
package com.bravatro.weibo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bravatro.weibo.host.AppTestRunner;

import oms.dataconnection.helper.v15.ConnectByAp;

/** Job 70: the network is classified as Wi-Fi, net or WAP; the OMS listener wakes its handler. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class NetManagerTest {

	/**
	 * A connected network of the given type whose extra info carries the access point name, which
	 * is what tells CTWAP from 3gnet below.
	 */
	static NetworkInfo network(int type, String extraInfo) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(extraInfo);
		return info;
	}

	@Test
	public void wifiNetAndWapAreTold() {
		Application app = RuntimeEnvironment.getApplication();
		// checkNetWork updates the static mNetCarrier, mNetType and mProxyHost, so each assert
		// must follow the check made after its network change.
		NetManager.setContext(app);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, null));
		assertTrue(NetManager.checkNetWork());
		assertEquals(Define.NET_CARRIER_WIFI, NetManager.mNetCarrier);
		assertEquals(Define.NET_INTERNET, NetManager.mNetType);
		assertEquals("wifi", NetManager.getTelNetWrokType());
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "CTWAP"));
		assertTrue(NetManager.checkNetWork());
		assertTrue(NetManager.isWapNet());
		assertEquals("10.0.0.200", NetManager.mProxyHost);
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "3gnet"));
		assertTrue(NetManager.checkNetWork());
		assertEquals(Define.NET_CARRIER_MOBILE, NetManager.mNetCarrier);
		assertEquals(Define.NET_INTERNET, NetManager.mNetType);
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		// A mobile network still connecting gives NET_STATUS_CONNING. With no active network at
		// all, waitConnect for any access point returns false.
		assertEquals(NetManager.NET_STATUS_CONNING, NetManager.checkNetState());
		cm.setActiveNetworkInfo(null);
		assertFalse(NetManager.waitConnect(Define.APN_ANY));
	}

	@Test
	public void connectivityChangeWakesTheOmsConnectWithoutPlatformInterface() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectByAp connect = new ConnectByAp(app);
		// Before any broadcast the wait fails. The receiver runs only when the main looper is
		// idled; after that the wait succeeds, and no platform network interface is set.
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
