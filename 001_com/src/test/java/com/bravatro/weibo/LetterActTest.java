/*
 * Logs in two users and opens LetterAct toward the first through AppHelper.letterSB. It sends a
 * text and checks that the text appears as the first row, marked outgoing, and that the input box
 * is cleared. StubServer is started inside the test and stopped in tearDown.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.Letter;

import stubs.server.StubServer;

/** Job 50: a private-letter conversation against the replacement server. */
@RunWith(AppTestRunner.class)
public class LetterActTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void aLetterIsSentAndAppearsInTheConversation() throws Exception {
		StubServer.start();
		// The first login only supplies that user's uid; the user logged in second is the sender.
		long dan = Jobs.logIn("dan").uid;
		Jobs.logIn("cat");
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		AppHelper.letterSB(dan, "dan", from);
		LetterAct act = Jobs.next(from, LetterAct.class);
		((EditText) act.findViewById(R.id.content)).setText("hello dan");
		act.findViewById(R.id.send).performClick();
		ListAdapter list = act.getListView().getAdapter();
		Jobs.settle(() -> list.getCount() > 1);// the letter and the footer
		// Row 0 is the sent letter, and its direction marks it as outgoing.
		Letter sent = (Letter) list.getItem(0);
		assertEquals(Letter.DIRECTION_OUT, sent.direction);
		assertEquals("hello dan", ((TextView) list.getView(0, null, act.getListView()).findViewById(R.id.info_main)).getText().toString());
		// The input box is emptied after a send.
		assertEquals("", ((EditText) act.findViewById(R.id.content)).getText().toString());
	}
}
