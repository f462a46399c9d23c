package com.bravatro.weibo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.os.Looper;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.store.DatabaseHelper;

import stubs.server.StubServer;

/** Job 11: QQ login: the sign-in stand-in's broadcast leads into UserService.login against the replacement server. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginQQActTest {

	@Before
	public void setUp() throws Exception {
		MyEnvironment.context = RuntimeEnvironment.getApplication();
		MyEnvironment.initEnvirment();
		DatabaseHelper.initInstance();
		CacheService.initInstance();
		TransferService.initInstance();
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
		CacheService.getService().resetUser();
	}

	@Test
	public void qqLoginLogsTheUserIn() throws Exception {
		SyncAccount qq = new SyncAccount();
		qq.accoutId = SyncAccount.ID_qq;
		CacheService.set("SyncAccount", qq);
		LoginQQAct act = Robolectric.buildActivity(LoginQQAct.class,
				new Intent(MyEnvironment.context, qq.getLoginActClass()).putExtra("AsUser", true)).setup().get();
		for (long end = System.currentTimeMillis() + 10000; !CacheService.logined() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(CacheService.logined());
		assertEquals("25", Prefers.getPrefers().getLoginAccount()[2]);
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
