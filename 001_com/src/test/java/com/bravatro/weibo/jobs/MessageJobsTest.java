package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.LetterAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.CameraEffectAct;
import com.bravatro.weibo.video.CameraPostAct;

import stubs.server.StubServer;

/** Jobs 49, 51 and 52: messages, against the replacement server (job 50, LetterAct, has its own test). */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {
	final TimeZone mZone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
		TimeZone.setDefault(mZone);
	}

	static Object first(InfoAct info) {
		Jobs.settle(() -> info.getListAdapter().getCount() > 0);
		return info.getListAdapter().getItem(0);
	}

	/** Job 49: the message centre shows the letters, then the relays, comments and notices tabs. */
	@Test
	public void theMessageCentreShowsLettersRelaysCommentsAndNotices() throws Exception {
		LoginUser amy = Jobs.logIn("amy");
		Jobs.publish("我的猫");
		Jobs.logIn("bob");
		VBlogService blogs = new VBlogService();
		long cat = blogs.loadUserBlogs(amy.uid, 0).get(0).vId;
		assertTrue(blogs.relayBlog(cat, "转给大家", null, null));
		assertTrue(blogs.commentBlog(cat, "好可爱", -1));
		assertTrue(new UserService().sendLetter("在吗", amy.uid, null) > 0);
		assertTrue(new UserService().friendRequest(amy.uid, "交个朋友"));
		CacheService.getService().cacheUser(amy);

		InfoAct info = Robolectric.buildActivity(InfoAct.class).setup().get();
		assertEquals("在吗", ((Letter) first(info)).txt);
		TextView row = (TextView) info.getListAdapter().getView(0, null, info.getListView()).findViewById(R.id.nick_name);
		assertEquals("bob [1]", row.getText().toString());
		info.findViewById(R.id.tab_rehands).performClick();
		assertEquals("转给大家", ((VBlog) first(info)).des);
		info.findViewById(R.id.tab_comments).performClick();
		assertEquals("好可爱", ((Comment) first(info)).txt);
		info.findViewById(R.id.tab_notify).performClick();
		assertEquals("交个朋友", ((Notice) first(info)).des);
	}

	/** The recording (job 53) ends by handing its clip to the review screen, where it is published. */
	static CameraPostAct publishRecording(String name) throws Exception {
		CameraPostAct post = Robolectric.buildActivity(CameraPostAct.class, new Intent().putExtra("VideoPath", CreatingJobsTest.file(name))).setup().get();
		post.findViewById(R.id.camera_publish).performClick();
		return post;
	}

	/** Job 51: a private video to one user, from the camera button of the user's page; it arrives as a letter. */
	@Test
	public void aPrivateVideoFromTheUsersPageArrivesAsALetter() throws Exception {
		long bob = Jobs.logIn("bob").uid;
		Jobs.logIn("amy");
		HomePageAct page = PeopleJobsTest.page(new Intent().putExtra("UId", bob));
		page.findViewById(R.id.layout_bar_letter_camera).performClick();
		Jobs.next(page, CameraAct.class);
		publishRecording("letter.3gp");
		Jobs.settle(() -> {
			List<Letter> sent = new UserService().getLetters(bob, 0);
			return sent != null && !sent.isEmpty() && String.valueOf(sent.get(0).videoUrl).endsWith(".3gp");
		});
	}

	/**
	 * Job 51: backing out of the camera opened by a conversation's private-video button leaves the next recording to the
	 * editor. The bar's camera clears the session itself; a campaign's shoot link does not.
	 */
	@Test
	public void backingOutOfAPrivateVideoLeavesTheNextRecordingToTheEditor() throws Exception {
		long bob = Jobs.logIn("bob").uid;
		Jobs.logIn("amy");
		HomePageAct page = PeopleJobsTest.page(new Intent().putExtra("UId", bob));
		page.findViewById(R.id.layout_bar_letter).performClick();
		ActivityController<LetterAct> letters = Robolectric.buildActivity(LetterAct.class, shadowOf(page).getNextStartedActivity()).setup();
		letters.get().findViewById(R.id.layout_camera).performClick();
		letters.pause();
		Jobs.next(letters.get(), CameraAct.class).finish();
		letters.resume();

		WebviewAct campaign = Robolectric.buildActivity(WebviewAct.class, new Intent().putExtra("Url", "http://service.example:8080/ad/1").putExtra("Topic", "海边")).setup().get();
		WebView web = (WebView) campaign.findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://service.example:8080/ad/1?cmd=1");
		Jobs.next(campaign, CameraAct.class);
		CameraPostAct post = publishRecording("next.3gp");
		assertEquals(CameraEffectAct.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 52: while the app is in the background, the periodic check posts a notice of a new letter; opening it clears the count. */
	@Test
	public void aNewLetterIsNotifiedAndOpeningItClearsTheCount() {
		// the check sleeps at night: the device's clock says it is about noon
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		long amy = Jobs.logIn("amy").uid;
		Jobs.logIn("bob");
		assertTrue(new UserService().sendLetter("在吗", amy, null) > 0);
		CheckService.getThis().stopService();
		LoadImgHandler.get();// a screen of the app has been shown
		Jobs.logIn("amy");
		ShadowNotificationManager bar = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		Jobs.settle(() -> bar.getNotification(5) != null);
		Intent root = shadowOf(bar.getNotification(5).contentIntent).getSavedIntent();
		assertEquals(RootAct.class.getName(), root.getComponent().getClassName());
		Intent open = root.getParcelableExtra("RedirectIntent");
		assertEquals("5", open.getType());

		InfoAct info = Robolectric.buildActivity(InfoAct.class, open).setup().get();
		assertEquals("在吗", ((Letter) first(info)).txt);
		Jobs.settle(() -> bar.getNotification(5) == null && new UserService().loadDynamicInfo().counts[5] == 0);
	}
}
