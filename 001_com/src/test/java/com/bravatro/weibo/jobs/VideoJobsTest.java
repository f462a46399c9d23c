/*
 * Exercises a published video's detail screen and each action on it, end to end against
 * StubServer: viewing, playing, liking, favouriting, commenting, relaying, reporting, deleting,
 * changing visibility and sharing. Users log in through Jobs, and BlogDetailAct is reached the way
 * a list opens it. Views are tapped, and the results of screens started for a result are carried
 * back by hand through Robolectric shadows, because those screens are not run on their own.
 * Jobs.settle waits for background loads before each check. Results are checked on screen and
 * again on the server, through VBlogService or the server log. The tests rely on the first video
 * being id 1 and on amy and bob being users 1 and 2.
 */
package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.provider.CallLog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ISms;

import java.util.Arrays;
import java.util.Collections;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.bravatro.weibo.CTCFriendShareAct;
import com.bravatro.weibo.CommentListAct;
import com.bravatro.weibo.ContactsSelAct;
import com.bravatro.weibo.EmailShareAct;
import com.bravatro.weibo.FavoritesAct;
import com.bravatro.weibo.PopMenuAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SmsShareAct;
import com.bravatro.weibo.SpecialUserSelAct;
import com.bravatro.weibo.VisibilityModifyAct;
import com.bravatro.weibo.WritePublishAct;
import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.blog.BlogRelayAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;

import stubs.server.StubServer;

/** Jobs 28-40: a video's detail and what can be done with it, against the replacement server. */
@RunWith(AppTestRunner.class)
public class VideoJobsTest {

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test keeps videos and users from leaking between tests.
		StubServer.start();
		// a phone is used by touch: no list row is selected, so none passes its selected state to its check mark
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/**
	 * Builds the screen with the given intent and runs it through create, start and resume, as a
	 * real start would.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** amy publishes a video, then the given user logs in. */
	static long amyPublishes(String des, String viewer) throws Exception {
		// amy logs in first, and her uid is returned for tests that need the owner, such as the
		// friend request.
		long amy = Jobs.logIn("amy").uid;
		Jobs.publish(des);
		// With a null viewer amy stays logged in; aVideosDetail uses this to publish a second
		// video.
		if (viewer != null)
			Jobs.logIn(viewer);
		return amy;
	}

	/** The detail of a video, opened as a list opens it. */
	static BlogDetailAct detail(long vid) {
		// A plain Activity serves as the list screen, so AppHelper.detailBlog starts the detail
		// from it as a real list would; Jobs.next then builds the screen it started.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		// The video is loaded with the session of whoever is logged in, so the viewer must log in
		// before this call.
		AppHelper.detailBlog(new VBlogService().loadBlogById(vid), null, list);
		return Jobs.next(list, BlogDetailAct.class);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Picks a choice of the detail's More menu, as PopMenuAct returns it. */
	static void more(BlogDetailAct detail, String choice) {
		// Tapping More starts PopMenuAct for a result; the shadow only records that request.
		detail.findViewById(R.id.bar_detail_more).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
		PopMenuAct menu = open(PopMenuAct.class, asked.intent);
		// Looks through the five menu slots for a matching label; if none matches, nothing is
		// clicked and the detail gets the menu's untouched result.
		for (int id : new int[] { R.id.pop_menu_0, R.id.pop_menu_1, R.id.pop_menu_2, R.id.pop_menu_3, R.id.pop_menu_4 })
			if (choice.equals(text(menu, id)))
				menu.findViewById(id).performClick();
		// Hands the menu's result code and intent to the detail's onActivityResult, which is how
		// the chosen entry reaches the detail.
		shadowOf(detail).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	/** Opens the context menu of a list row and picks an entry, as the host's menu dialog does. */
	static void menuOfRow(ListActivity screen, int position, String entry) {
		ListView list = screen.getListView();
		// Rows appear only after the list's background load, so this waits until a child exists at
		// the position.
		Jobs.settle(() -> list.getChildCount() > position);
		// Callers pass 1 for the first adapter row and 2 for the second, since a view sits above
		// the rows at position 0.
		list.performItemClick(list.getChildAt(position), position, 0);
		// A click on a row opens an AlertDialog of actions, and the latest dialog shown is taken
		// to be that menu.
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Entries are matched by their text; if no entry matches, nothing is picked.
		for (int i = 0; i < items.getCount(); i++)
			if (entry.equals(items.getItemAtPosition(i).toString()))
				items.performItemClick(null, i, 0);
	}

	/** Job 28: the detail shows the video's text, counts, comments and related videos; a related one opens its own detail. */
	@Test
	public void aVideosDetail() throws Exception {
		// Both videos carry the same topic, so the second one becomes the related video in the
		// first one's detail.
		amyPublishes("#我家宠物# 我的猫", null);
		Jobs.publish("#我家宠物# 我的狗");
		Jobs.logIn("bob");
		// bob's comment gives the comment count of 1 checked below.
		new VBlogService().commentBlog(1, "好可爱", -1);
		BlogDetailAct detail = detail(1);
		ViewGroup related = detail.findViewById(R.id.layout_gallery), comments = detail.findViewById(R.id.layout_comment);
		// Related videos and comments load in the background; this waits until each area holds
		// exactly one entry.
		Jobs.settle(() -> related.getChildCount() == 1 && comments.getChildCount() == 1);
		assertEquals("#我家宠物# 我的猫", text(detail, R.id.des));
		assertEquals("1", text(detail, R.id.count_comment));
		assertEquals("公开播放", text(detail, R.id.visibility));
		related.getChildAt(0).performClick();
		// The click starts the other detail asynchronously, so this waits until a start is
		// recorded.
		Jobs.settle(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals("#我家宠物# 我的狗", text(Jobs.next(detail, BlogDetailAct.class), R.id.des));
	}

	/** Job 29: the detail's picture plays the video full screen, by its URL with the session's token, once its surface exists; the button pauses it. */
	@Test
	public void watchAVideo() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		detail.findViewById(R.id.video_profile).performClick();
		// The full-screen player gets its source as a serialized PlayItemInfo extra.
		String url = ((PlayItemInfo) shadowOf(detail).peekNextStartedActivity().getSerializableExtra("PlayItemInfo")).getUrl();
		// The URL must point at the media path and carry the session token under the user_tocken
		// parameter, spelt as the app sends it.
		assertTrue(url, url.startsWith("http://service.example:8080/media/") && url.contains("&user_tocken=" + CacheService.User_token));
		// Registers the URL with the shadow media player as an 8000 ms clip so that the player can
		// prepare that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(8000, 0));
		PlayerFullAct player = Jobs.next(detail, PlayerFullAct.class);
		SurfaceView surface = player.findViewById(R.id.player_videofull);
		// The fake surface holder never creates a surface by itself; calling each callback's
		// surfaceCreated lets playback begin as a real surface would.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		ImageView button = player.findViewById(R.id.cotrolbar_play);
		// Once playback runs, the play button shows the pause icon.
		Jobs.settle(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.pause_ico);
		button.performClick();
		// The status text joins the title and the state with two spaces.
		Jobs.settle(() -> text(player, R.id.controlbar_status).equals("我的猫  播放暂停"));
	}

	/** Job 30: liking counts once, on the server and on the screen. */
	@Test
	public void likeAVideo() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		// The first tap sends the like, and the count changes once the reply comes back.
		detail.findViewById(R.id.bar_detail_like).performClick();
		Jobs.settle(() -> "1".equals(text(detail, R.id.count_like)));
		detail.findViewById(R.id.bar_detail_like).performClick();
		// The second tap only shows this toast, and the server still counts one like.
		assertEquals("您已经表白了对本视频的喜欢！", Jobs.toast());
		assertEquals(1, new VBlogService().loadBlogById(1).likes);
	}

	/** Job 31: a favourite from the detail is listed in the favourites, and removed from there. */
	@Test
	public void favouriteAVideoAndRemoveIt() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		detail.findViewById(R.id.bar_detail_favorite).performClick();
		// The toast is the sign that the server stored the favourite.
		Jobs.settle(() -> "收藏成功！".equals(Jobs.toast()));

		FavoritesAct favourites = open(FavoritesAct.class, new Intent());
		ListBaseAdapter<?> rows = (ListBaseAdapter<?>) favourites.getListAdapter();
		Jobs.settle(() -> rows.getCount() == 1);
		// Position 1 is the only favourite row.
		menuOfRow(favourites, 1, "取消收藏");
		Jobs.settle(() -> rows.getCount() == 0);
		// After removal the server may return null or an empty list; both count as no favourites.
		assertTrue(new VBlogService().getFavorites(0) == null || new VBlogService().getFavorites(0).isEmpty());
	}

	/** Job 32: a comment from the detail; the owner replies to it and deletes it from all comments. */
	@Test
	public void commentReplyAndDelete() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		detail.findViewById(R.id.bar_detail_comment).performClick();
		// The comment button opens BlogCommentAct, which Jobs.next builds from the intent the
		// detail started.
		BlogCommentAct comment = Jobs.next(detail, BlogCommentAct.class);
		type(comment, R.id.content, "好可爱");
		comment.findViewById(R.id.submit).performClick();
		// The screen finishes only after the comment is sent, so the wait also covers the upload.
		Jobs.settle(comment::isFinishing);

		// Logging in as amy, the owner, makes the reply and delete entries available in the
		// comment menu.
		Jobs.logIn("amy");
		// The list takes the video id and its owner's uid from these extras; amy is user 1.
		CommentListAct all = open(CommentListAct.class, new Intent().putExtra("VBlogId", 1L).putExtra("VBlogUID", 1L));
		ListBaseAdapter<?> rows = (ListBaseAdapter<?>) all.getListAdapter();
		Jobs.settle(() -> rows.getCount() == 1);
		menuOfRow(all, 1, "回复评论");
		BlogCommentAct reply = Jobs.next(all, BlogCommentAct.class);
		assertEquals("回复评论", text(reply, R.id.title));
		type(reply, R.id.content, "谢谢");
		reply.findViewById(R.id.submit).performClick();
		Jobs.settle(reply::isFinishing);
		// The reply lands in the same list, which now holds bob's comment and amy's reply.
		assertEquals(2, rows.getCount());

		// Position 2 is bob's comment, below the newer reply, so deleting it leaves only the
		// reply, as the server's first comment confirms.
		menuOfRow(all, 2, "删除评论");
		Jobs.settle(() -> rows.getCount() == 1);
		assertEquals("谢谢", new VBlogService().loadComments(1, 0, 5).get(0).txt);
	}

	/** Job 33: a relay from the detail, also sent as a comment. */
	@Test
	public void relayAVideo() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		detail.findViewById(R.id.bar_detail_rehand).performClick();
		BlogRelayAct relay = Jobs.next(detail, BlogRelayAct.class);
		type(relay, R.id.content, "快来看");
		// Tapping the comment row selects sending the relay text as a comment too, which raises
		// the comment count checked below.
		relay.findViewById(R.id.layout_comment).performClick();
		relay.findViewById(R.id.submit).performClick();
		Jobs.settle(relay::isFinishing);
		VBlog blog = new VBlogService().loadBlogById(1);
		assertEquals(1, blog.reHands);
		assertEquals(1, blog.comments);
	}

	/** Job 34: a report from the detail's menu reaches the server. */
	@Test
	public void reportAVideo() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		more(detail, "举报");
		WritePublishAct report = Jobs.next(detail, WritePublishAct.class);
		report.findViewById(R.id.submit).performClick();
		// An empty report is not sent, and the screen stays open.
		assertFalse(report.isFinishing());
		type(report, R.id.content, "广告");
		report.findViewById(R.id.submit).performClick();
		Jobs.settle(report::isFinishing);
		// The server log names the video, the reporting user (bob, user 2) and the text.
		assertTrue(Jobs.serverLog().contains("report on video 1 by user 2: 广告"));
	}

	/** Job 35: the owner deletes the video after confirming; a relay of it then says its source is deleted. */
	@Test
	public void deleteAnOwnVideo() throws Exception {
		amyPublishes("我的猫", "bob");
		// bob relays video 1, which creates video 2, the relay checked at the end.
		new VBlogService().relayBlog(1, "快来看", null, null);
		Jobs.logIn("amy");
		BlogDetailAct detail = detail(1);
		more(detail, "删除");
		// Deleting asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.settle(detail::isFinishing);
		// The server marks the video with a deleted audit state instead of removing it, so it can
		// still be loaded.
		assertEquals(VBlog.AUDIT_DEL, new VBlogService().loadBlogById(1).audit);
		// bob's relay, video 2, still opens, but it shows its source as deleted.
		assertTrue(text(detail(2), R.id.blogsrc_des).contains("源视频已删除"));
	}

	/** Job 36: the owner limits the video to one chosen friend. */
	@Test
	public void changeAnOwnVideosVisibility() throws Exception {
		long amy = amyPublishes("我的猫", "bob");
		// bob sends amy a friend request, and amy accepts it below, so bob becomes the friend
		// offered in the picker.
		new UserService().friendRequest(amy, "");
		Jobs.logIn("amy");
		new UserService().friendResppone(1, 1);
		BlogDetailAct detail = detail(1);
		more(detail, "修改权限");
		VisibilityModifyAct visibility = Jobs.next(detail, VisibilityModifyAct.class);
		// The fourth option opens the friend picker for a result.
		visibility.findViewById(R.id.layout4).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(visibility).getNextStartedActivityForResult();
		SpecialUserSelAct friends = open(SpecialUserSelAct.class, asked.intent);
		Jobs.settle(() -> friends.getListView().getChildCount() > 0);
		// Picks bob, the only friend, and submits; the result is then handed back by hand.
		friends.getListView().performItemClick(friends.getListView().getChildAt(0), 0, 0);
		friends.findViewById(R.id.submit).performClick();
		shadowOf(visibility).receiveResult(asked.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		// The option's title now reports one chosen user.
		assertEquals("特定1人", text(visibility, R.id.title4));
		visibility.findViewById(R.id.submit).performClick();
		Jobs.settle(visibility::isFinishing);

		assertEquals(VBlog.VISIBILITY_SPECIAL, new VBlogService().loadBlogById(1).visibility);
		Jobs.logIn("carl");
		// carl is not the chosen friend, so the server hides the video from him and loadBlogById
		// returns null.
		assertNull(new VBlogService().loadBlogById(1));
	}

	/** Job 37: an SMS share to a contact picked from the call log carries the video's encoded link. */
	@Test
	public void shareBySms() throws Exception {
		amyPublishes("我的猫", "bob");
		// the host's SMS service, which SmsManager asks for the subscription before dividing a long text
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
		// The call log holds one number with a +86 prefix, which the share strips, as the
		// destination check below shows.
		RoboCursor calls = new RoboCursor();
		calls.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME));
		calls.setResults(new Object[][] { { "+8613912345678", "Li" } });
		// Queries of the call log URI return this cursor, which the contact picker lists.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);
		BlogDetailAct detail = detail(1);
		more(detail, "短信分享");
		SmsShareAct share = Jobs.next(detail, SmsShareAct.class);
		share.findViewById(R.id.linkman).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(share).getNextStartedActivityForResult();
		ContactsSelAct contacts = open(ContactsSelAct.class, asked.intent);
		Jobs.settle(() -> contacts.getListView().getChildCount() > 0);
		contacts.getListView().performItemClick(contacts.getListView().getChildAt(0), 0, 0);
		contacts.findViewById(R.id.submit).performClick();
		shadowOf(share).receiveResult(asked.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		share.findViewById(R.id.submit).performClick();

		// The SmsManager shadow records the last multipart send.
		ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
		Jobs.settle(() -> sms.getLastSentMultipartTextMessageParams() != null);
		// The number arrives without its +86 prefix.
		assertEquals("13912345678", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The parts are joined because a long text is split into several. The text must end with
		// the p parameter, whose middle field is the recipient's number encoded by Radix64.
		assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).endsWith("?p=2:" + new com.bravatro.weibo.common.Radix64().parse(13912345678L) + ":1"));
	}

	/** Job 38: an e-mail share is sent by the server. */
	@Test
	public void shareByEmail() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		more(detail, "邮件分享");
		EmailShareAct share = Jobs.next(detail, EmailShareAct.class);
		// One address gives one mail on the server.
		type(share, R.id.emails, "carl@mail.example");
		share.findViewById(R.id.sure).performClick();
		Jobs.settle(share::isFinishing);
		assertTrue(Jobs.serverLog().contains("mail to carl@mail.example"));

		// The detail stays open after the first share, so More is used again from the same screen.
		more(detail, "邮件分享");
		EmailShareAct two = Jobs.next(detail, EmailShareAct.class);
		// Addresses separated by "; " become one mail each.
		type(two, R.id.emails, "dan@mail.example; eve@mail.example");
		two.findViewById(R.id.sure).performClick();
		Jobs.settle(two::isFinishing);
		assertTrue(Jobs.serverLog().contains("mail to dan@mail.example") && Jobs.serverLog().contains("mail to eve@mail.example"));
	}

	/** Job 39: while Config.CP is not "0" the menu offers no WeChat share; without WeChat installed the share only says so. */
	@Test
	public void weChatShareIsHidden() throws Exception {
		amyPublishes("我的猫", "bob");
		BlogDetailAct detail = detail(1);
		detail.findViewById(R.id.bar_detail_more).performClick();
		// The menu gets its labels as one semicolon-joined Choices extra, and no WeChat entry is
		// among them.
		assertEquals("举报;邮件分享;短信分享", shadowOf(detail).getNextStartedActivity().getStringExtra("Choices"));
		// Calling the share directly shows the toast for a missing WeChat client, which the test
		// host does not have.
		AppHelper.sendWX(detail, new VBlogService().loadBlogById(1));
		assertEquals("您还没有安装微信客户端，快去下载吧！", Jobs.toast());
	}

	/** Job 40: the 189 share numbers, picked from the 189 friends and typed, are kept; other operators' numbers are refused. */
	@Test
	public void pick189ShareNumbers() throws Exception {
		amyPublishes("我的猫", "bob");
		// Stores a 189 number among the user's phone numbers; it becomes the one friend the picker
		// lists.
		new UserService().putTels(Collections.singletonList("18912345678"));
		BlogRelayAct relay = open(BlogRelayAct.class, new Intent().putExtra("VBlogId", 1L));
		TextView affix = null;
		ViewGroup accounts = relay.findViewById(R.id.layout_sync_account);
		// The loop keeps the last account whose affix view is visible, which the test expects to
		// be the 189 share; if none is visible, the click below throws.
		for (int i = 0; i < accounts.getChildCount(); i++)
			if (accounts.getChildAt(i).findViewById(R.id.account_affix).getVisibility() == View.VISIBLE)
				affix = accounts.getChildAt(i).findViewById(R.id.account_affix);
		affix.performClick();
		CTCFriendShareAct pick = Jobs.next(relay, CTCFriendShareAct.class);
		Jobs.settle(() -> pick.getListView().getChildCount() == 1);
		// Tapping the row picks the friend's number.
		pick.getListView().performItemClick(pick.getListView().getChildAt(0), 0, 0);
		View check = pick.getListView().getChildAt(0).findViewById(R.id.check);
		check.performClick(); // the icon takes the number back out, and a second tap picks it again
		assertFalse(check.isSelected());
		check.performClick();
		pick.findViewById(R.id.src_input).performClick();
		type(pick, R.id.receivers, "13912345678");
		pick.findViewById(R.id.sure).performClick();
		// A 139 number is refused, so the picker stays open.
		assertFalse(pick.isFinishing());
		type(pick, R.id.receivers, "13312345678");
		pick.findViewById(R.id.sure).performClick();
		// A 133 number is accepted, and the picker closes.
		assertTrue(pick.isFinishing());
		// The affix now counts the two kept numbers, the picked friend's and the typed one.
		assertEquals(" 翼分享 [2] ", affix.getText().toString());
		// The kept numbers are stored comma-separated under the preference key "72".
		assertEquals(2, Prefers.getPrefers().getValue("72").split(",").length);
	}
}
