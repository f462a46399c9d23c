/*
 * Starts an in-process GreenMail SMTP server with one account and logs ten error lines. It then
 * submits the feedback screen with its log option and expects one mail whose subject ends in
 * CacheService.User_Id and whose body holds the last logged line.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.app.Activity;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Job 65: feedback with logs: the log mail reaches the mail server (GreenMail on smtp.mail.example:25). */
@RunWith(AppTestRunner.class)
public class InfoFeedbackActTest {
	/**
	 * Each test gets a fresh server on port 25, which tearDown stops.
	 */
	GreenMail mail = new GreenMail(new ServerSetup(25, "smtp.mail.example", ServerSetup.PROTOCOL_SMTP));

	@Before
	public void setUp() {
		mail.setUser("feedback@mail.example", "feedback@mail.example", "SMTP_PASSWORD");
		mail.start();
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	@Test
	public void logsAreMailedWithTheUserInTheSubject() throws Exception {
		// Ten lines numbered 0 to 9, so finding retry 9 in the body shows the mail carried the log
		// through to its last line.
		for (int i = 0; i < 10; i++)
			Logger.e("upload failed, retry " + i + " of the transfer queue");
		Activity act = Robolectric.buildActivity(InfoFeedbackAct.class).setup().get();
		act.findViewById(R.id.layout2).performClick();
		act.findViewById(R.id.submit).performClick();
		Jobs.settle(act::isFinishing);
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		assertEquals("melrato log," + CacheService.User_Id, mail.getReceivedMessages()[0].getSubject());
		assertTrue(((String) mail.getReceivedMessages()[0].getContent()).contains("retry 9"));
	}
}
