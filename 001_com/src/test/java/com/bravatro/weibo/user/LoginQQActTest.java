/*
 * Drives the activity that SyncAccount.getLoginActClass gives for ID_qq, opened with AsUser true,
 * while StubServer runs for the test. Jobs.settle waits until CacheService reports a login. The
 * stored login account's third field must then be "25", and the next started screen must be
 * LoginChoiceAct.
 */
package com.bravatro.weibo.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.content.Intent;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.SyncAccount;

import stubs.server.StubServer;

/** Job 11: QQ login: the sign-in stand-in's broadcast leads into UserService.login against the replacement server. */
@RunWith(AppTestRunner.class)
public class LoginQQActTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void qqLoginLogsTheUserIn() throws Exception {
		SyncAccount qq = new SyncAccount();
		qq.accoutId = SyncAccount.ID_qq;
		CacheService.set("SyncAccount", qq);
		LoginQQAct act = Robolectric.buildActivity(LoginQQAct.class,
				new Intent(MyEnvironment.context, qq.getLoginActClass()).putExtra("AsUser", true)).setup().get();
		// The login completes asynchronously, so the checks below run only once logined returns
		// true.
		Jobs.settle(CacheService::logined);
		assertEquals("25", Prefers.getPrefers().getLoginAccount()[2]);
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}
}
