/*
 * Drives the launcher InitialAct against StubServer and checks where the app goes after the splash
 * in three cases: no stored account, a stored account, and a stored account with a wrong password.
 * Each test builds the launcher, waits for it to finish itself, and then reads the target it hands
 * to RootAct. The server is started before each test and stopped after it, so no account carries
 * over between tests.
 */
package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.bravatro.weibo.InitialAct;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.user.LoginChoiceAct;

import stubs.server.StubServer;

/** Job 1: the start, through FunApplication and the launcher InitialAct. */
@RunWith(AppTestRunner.class)
public class StartJobTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** The screen that RootAct is asked to open once the splash ends. */
	private String startedAfterSplash() {
		// setup() runs create, start and resume, so the splash logic is already under way before
		// the wait below.
		InitialAct initial = Robolectric.buildActivity(InitialAct.class).setup().get();
		// The launcher has asked for RootAct only once it is finishing, so the started intent is
		// read after this wait.
		Jobs.settle(initial::isFinishing);
		Intent root = shadowOf(initial).getNextStartedActivity();
		assertEquals(RootAct.class.getName(), root.getComponent().getClassName());
		// The real target travels inside RootAct's intent as the "RedirectIntent" extra; if that
		// extra is missing, this line throws a NullPointerException and the test fails.
		return ((Intent) root.getParcelableExtra("RedirectIntent")).getComponent().getClassName();
	}

	@Test
	public void withoutAnAccountTheStartGoesToTheLoginChoice() {
		assertEquals(LoginChoiceAct.class.getName(), startedAfterSplash());
	}

	@Test
	public void aStoredAccountLogsInAndGoesToTheSquare() {
		Jobs.logIn("amy");
		// Clearing the token leaves only the stored account for the start to log in with, so the
		// test checks the automatic login and not a session left by Jobs.logIn.
		CacheService.User_token = null;
		assertEquals(SquareAct.class.getName(), startedAfterSplash());
		// The nickname shows that the login at start filled the cached user from the server.
		assertEquals("amy", CacheService.Base_User.nickName);
	}

	@Test
	public void aWrongStoredPasswordGoesToTheLoginChoice() {
		Jobs.logIn("bob");
		// Overwrites the stored password under "Pass" so the automatic login is refused and the
		// start falls back to the choice screen.
		Prefers.getPrefers().setValue("Pass", "wrong");
		CacheService.User_token = null;
		assertEquals(LoginChoiceAct.class.getName(), startedAfterSplash());
	}
}
