package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import android.view.KeyEvent;
import android.widget.ListView;

import com.bravatro.weibo.DlgAlertAct;
import com.bravatro.weibo.MoreAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.set.PrivateSetAct;
import com.bravatro.weibo.user.LoginChoiceAct;

import stubs.server.StubServer;

/** Jobs 2 and 3: leaving the app from a bottom-bar page, and a session the server no longer knows. */
@RunWith(AppTestRunner.class)
public class SessionJobsTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** Job 2: Back on a bar page asks, remembers the page, and RootAct cleans up (old cache files go) and ends the process. */
	@Test
	public void quittingFromABarPageCleansUpAndEndsTheProcess() throws Exception {
		Jobs.logIn("amy");
		File old = new File(MyEnvironment.PATH_PROFILE, "old.jpg");
		assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 4 * 86400000L));
		MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		assertEquals(R.id.bar_main_more, Prefers.getPrefers().getValue("BAR_OP", 0));
		assertTrue(more.isFinishing());
		Jobs.next(more, RootAct.class);
		Jobs.settle(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(old.exists());
	}

	/** Job 3: a call answered 40024 (the start cached a placeholder token) logs in again by itself and goes on. */
	@Test
	public void anUnknownTokenLogsInAgainByItself() {
		Jobs.logIn("amy");
		CacheService.User_token = "token_unknow";
		MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
		more.findViewById(R.id.layout_private_set).performClick();
		PrivateSetAct set = Jobs.next(more, PrivateSetAct.class);
		Jobs.settle(() -> set.getListAdapter() != null);
		assertEquals(3, ((ListView) set.findViewById(android.R.id.list)).getCount());
		assertNotEquals("token_unknow", CacheService.User_token);
	}

	/** Job 3: when logging in again fails too, the password is dropped and DlgAlertAct leads to the login choice. */
	@Test
	public void aFailedLoginAgainAsksToLogInAgain() throws Exception {
		Jobs.logIn("amy");
		StubServer.stop();
		StubServer.start();
		MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
		more.findViewById(R.id.layout_private_set).performClick();
		PrivateSetAct set = Jobs.next(more, PrivateSetAct.class);
		Jobs.settle(set::isFinishing);
		assertNull(Prefers.getPrefers().getLoginAccount()[1]);
		DlgAlertAct dlg = Jobs.next(more, DlgAlertAct.class);
		dlg.findViewById(R.id.sure).performClick();
		assertFalse(CacheService.logined());
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(dlg).getNextStartedActivity().getComponent().getClassName());
	}
}
