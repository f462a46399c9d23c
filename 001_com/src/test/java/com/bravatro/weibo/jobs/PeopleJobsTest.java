/*
 * Robolectric tests that drive the app's people screens (user pages, follows, friends, fans,
 * blacklist, platform friends, SMS invites) against a stub server that is started before and
 * stopped after each test. Each test first logs in the users it needs through Jobs, then works the
 * screens by clicks and checks the result both on screen and through UserService calls to the
 * server. The static helpers are shared with other job tests: page opens a HomePageAct and waits
 * until its profile is drawn, rows and rowButton reach a list screen's adapter, and Calls serves a
 * one-row call log.
 */
package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.bravatro.weibo.host.Jobs.publish;
import static com.bravatro.weibo.host.Jobs.serverLog;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.ContactsSelAct;
import com.bravatro.weibo.FriendFindAct;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WritePublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.relation.BlackListAct;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.relation.UserGeneralAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.user.LoginOathWebAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.android.internal.telephony.ISms;

import stubs.server.StubServer;

/** Jobs 41-48: people, against the replacement server. */
@RunWith(AppTestRunner.class)
public class PeopleJobsTest {

	@Before
	public void setUp() throws Exception {
		// Paired with the stop in tearDown, so each test runs against its own start of the server.
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static HomePageAct page(Intent intent) {
		HomePageAct page = Robolectric.buildActivity(HomePageAct.class, intent).setup().get();
		// Jobs.settle waits until the nickname is filled in, so callers can read the counters and
		// bar labels at once.
		Jobs.settle(() -> text(page, R.id.nickname).length() > 0);
		return page;
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Assumes a ListActivity whose adapter is a ListBaseAdapter; any other screen fails here with
	 * a ClassCastException.
	 */
	static ListBaseAdapter<?> rows(Activity list) {
		return (ListBaseAdapter<?>) ((ListActivity) list).getListAdapter();
	}

	/** Clicks the action button of a list row, as drawn by the list's own adapter. */
	static void rowButton(Activity list, int pos) {
		// The row is drawn anew with no recycled view, so the click reaches the adapter's button
		// even when the list has not laid out that row.
		rows(list).getView(pos, null, ((ListActivity) list).getListView()).findViewById(R.id.button_op).performClick();
	}

	/** The phone's call log as the host keeps it: one call from Li. */
	public static class Calls extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The cursor takes whatever columns the caller asks for, and addRow throws unless
			// exactly two were asked for.
			MatrixCursor c = new MatrixCursor(columns);
			// Read back by the contacts picker as "Li13800000001" and used as SMS address
			// "13800000001", so the leading +86 is dropped along the way.
			c.addRow(new Object[] { "+8613800000001", "Li" });
			return c;
		}
		/**
		 * The write methods do nothing; the tests only query the call log.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/** Job 41: a user's page opened by nickname (as an @nick link does) shows the profile, counters and videos. */
	@Test
	public void aUsersPageShowsProfileCountersAndVideos() throws Exception {
		Jobs.logIn("bob");
		publish("我的猫");
		Jobs.logIn("amy");
		// Opened by nickname instead of UId, the way an @nick link opens it.
		HomePageAct page = page(new Intent().putExtra("Nick", "bob"));
		assertEquals("bob", text(page, R.id.nickname));
		// bob has published one video, so the tab reads 视频[1].
		assertEquals("视频[1]", text(page, R.id.tab_videos));
		assertEquals("加关注", text(page, R.id.bar_txt_attention));
		ListBaseAdapter<?> videos = (ListBaseAdapter<?>) page.getListAdapter();
		// The videos list fills after the profile, so it has to be waited for separately.
		Jobs.settle(() -> videos.getDataSize() > 0);
		assertEquals("我的猫", ((VBlog) videos.getItem(0)).des);
	}

	/** Job 42: follow from the user's page, then unfollow. */
	@Test
	public void followAndUnfollowFromTheUsersPage() {
		long bob = Jobs.logIn("bob").uid;
		Jobs.logIn("amy");
		HomePageAct page = page(new Intent().putExtra("UId", bob));
		page.findViewById(R.id.layout_bar_attention).performClick();
		// The server reports relation 1 after the follow and 0 after the unfollow.
		Jobs.settle(() -> text(page, R.id.bar_txt_attention).equals("取消关注"));
		assertEquals("1\n粉丝", text(page, R.id.fans_count));
		assertEquals(1, new UserService().loadUserInfo(bob, null).relation);

		page.findViewById(R.id.layout_bar_attention).performClick();
		Jobs.settle(() -> text(page, R.id.bar_txt_attention).equals("加关注"));
		assertEquals(0, new UserService().loadUserInfo(bob, null).relation);
	}

	/** Job 43: a friend request from the user's page, accepted from the notices, then the friend removed from the page, keeping the follow. */
	@Test
	public void friendRequestIsAcceptedFromTheNoticesAndTheFriendRemoved() {
		LoginUser bob = Jobs.logIn("bob");
		LoginUser amy = Jobs.logIn("amy");
		HomePageAct page = page(new Intent().putExtra("UId", bob.uid));
		page.findViewById(R.id.layout_bar_friend).performClick();
		WritePublishAct write = Jobs.next(page, WritePublishAct.class);
		((EditText) write.findViewById(R.id.content)).setText("交个朋友");
		write.findViewById(R.id.submit).performClick();
		Jobs.settle(write::isFinishing);

		// bob becomes the session user, so the notices screen lists the request he received.
		CacheService.getService().cacheUser(bob);
		InfoAct info = Robolectric.buildActivity(InfoAct.class, new Intent().setType("20")).setup().get();
		ListView list = info.getListView();
		// Position 1 is clicked below, so the list must have drawn more than one child, not just
		// one adapter row.
		Jobs.settle(() -> rows(info).getCount() == 1 && list.getChildCount() > 1);
		list.performItemClick(list.getChildAt(1), 1, 1);// the row's menu: 添加为好友
		// The first item of the row's menu accepts; the notice then leaves the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Jobs.settle(() -> rows(info).getCount() == 0);
		assertEquals(4, new UserService().loadUserInfo(amy.uid, null).relation);

		// Back to amy, so the page below is seen from her side.
		CacheService.getService().cacheUser(amy);
		HomePageAct again = page(new Intent().putExtra("UId", bob.uid));
		assertEquals("删除好友", text(again, R.id.bar_txt_friend));
		again.findViewById(R.id.layout_bar_friend).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox keep = (CheckBox) dlg.findViewById(R.id.check);
		assertEquals("保留关注", keep.getText().toString());
		// With 保留关注 checked the follow survives the removal, hence 取消关注 still shows and relation
		// is 3, not 0.
		keep.setChecked(true);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.settle(() -> text(again, R.id.bar_txt_friend).equals("申请好友"));
		assertEquals("取消关注", text(again, R.id.bar_txt_attention));
		assertEquals(3, new UserService().loadUserInfo(bob.uid, null).relation);
	}

	/** Job 44: the own fans, from the page's counter; a fan is removed. */
	@Test
	public void aFanIsRemovedFromTheOwnFansList() {
		LoginUser amy = Jobs.logIn("amy");
		Jobs.logIn("bob");
		// bob follows amy, making him her only fan.
		assertTrue(new UserService().followingAdd(amy.uid));
		CacheService.getService().cacheUser(amy);
		HomePageAct page = page(new Intent().putExtra("UId", amy.uid));
		page.findViewById(R.id.fans_count).performClick();
		UserGeneralAct fans = Jobs.next(page, UserGeneralAct.class);
		Jobs.settle(() -> rows(fans).getCount() == 1);
		assertEquals("bob", ((UserGeneral) rows(fans).getItem(0)).nickName);
		// Removing the fan empties both the screen's list and the server's follower list.
		rowButton(fans, 0);
		Jobs.settle(() -> rows(fans).getCount() == 0);
		assertTrue(new UserService().loadFollowers(amy.uid, 0).isEmpty());
	}

	/** Job 45: a followed user is blacklisted from the page (his fan count drops with it), then let off from the blacklist. */
	@Test
	public void aUserIsBlacklistedFromThePageAndLetOffFromTheBlacklist() {
		long bob = Jobs.logIn("bob").uid;
		Jobs.logIn("amy");
		// Following first gives bob one fan, which the blacklisting below takes away again.
		assertTrue(new UserService().followingAdd(bob));
		HomePageAct page = page(new Intent().putExtra("UId", bob));
		assertEquals("1\n粉丝", text(page, R.id.fans_count));
		page.findViewById(R.id.layout_bar_black).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		Jobs.settle(() -> text(page, R.id.bar_txt_black).equals("解除黑名单"));
		assertEquals("0\n粉丝", text(page, R.id.fans_count));
		assertEquals(6, new UserService().loadUserInfo(bob, null).relation);

		BlackListAct black = Robolectric.buildActivity(BlackListAct.class).setup().get();
		Jobs.settle(() -> rows(black).getCount() == 1);
		rowButton(black, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		Jobs.settle(() -> rows(black).getCount() == 0);
		assertEquals(0, new UserService().loadUserInfo(bob, null).relation);
	}

	/** Job 46: friends found through a bound platform account, and one followed. */
	@Test
	public void friendsOnABoundPlatformAreFoundAndFollowed() {
		// The third argument puts bob's login on platform 22, the same id amy binds below.
		LoginUser bob = new UserService().login("bob.sina", "pw1", "22");
		Jobs.logIn("amy");
		SyncAccount sina = new SyncAccount();
		sina.accoutId = 22;
		assertTrue(new UserService().addBindingAccount(sina, "amy.sina", "pw2"));
		FriendFindAct find = Robolectric.buildActivity(FriendFindAct.class).setup().get();
		// Row 1 is the Sina account; the test waits until it is shown as bound.
		Jobs.settle(() -> ((SyncAccount) rows(find).getItem(1)).binded == 1);
		assertEquals("新浪微博", ((SyncAccount) rows(find).getItem(1)).accountName);
		// A null view is enough, as the click is handled by position.
		find.getListView().performItemClick(null, 1, 1);
		UserAttentionAct people = Jobs.next(find, UserAttentionAct.class);
		Jobs.settle(() -> rows(people).getCount() == 1);
		assertEquals(bob.nickName, ((UserGeneral) rows(people).getItem(0)).nickName);
		rowButton(people, 0);
		Jobs.settle(() -> ((UserGeneral) rows(people).getItem(0)).relation == 1);
		assertEquals(1, new UserService().loadUserInfo(bob.uid, null).relation);
	}

	/** Job 47: a friend picked from the call log is invited by SMS. */
	@Test
	public void aFriendFromTheCallLogIsInvitedBySms() {
		Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
		// the phone's SMS service, which the platform asks how to split a long text
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
		Jobs.logIn("amy");
		FriendFindAct find = Robolectric.buildActivity(FriendFindAct.class).setup().get();
		// The invite entry is the list's last row.
		int invite = rows(find).getCount() - 1;
		find.getListView().performItemClick(null, invite, invite);
		ContactsSelAct pick = Jobs.next(find, ContactsSelAct.class);
		assertEquals("Li13800000001", rows(pick).getItem(0));
		pick.getListView().performItemClick(rows(pick).getView(0, null, pick.getListView()), 0, 0);
		pick.findViewById(R.id.submit).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		Jobs.settle(() -> sms.getLastSentMultipartTextMessageParams() != null);
		assertEquals("13800000001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The invitation text carries the app's share link.
		assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).contains("/vs/i/?p="));
		Jobs.settle(() -> serverLog().contains("event act=4"));
	}

	/** Job 48: the first login through Sina Weibo offers to recommend the app to the Weibo friends. */
	@Test
	public void aFirstSinaLoginInvitesTheWeiboFriends() {
		LoginChoiceAct choice = Robolectric.buildActivity(LoginChoiceAct.class).setup().get();
		GridView grid = (GridView) choice.findViewById(R.id.grid);
		// Grid cell 1 is the Sina Weibo login.
		grid.getAdapter().getView(1, null, grid).performClick();
		LoginOathWebAct web = Jobs.next(choice, LoginOathWebAct.class);
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// The page start with an access_token in the fragment is what completes the login in this
		// flow.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://www.melrato.example/#access_token=toksina", null);
		Jobs.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "推荐给新浪微博好友".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The test expects the invite to reach the server after this negative button, as the log
		// check below shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Jobs.settle(() -> serverLog().contains("invite on platform 22 by user " + CacheService.User_Id + ": 我正在使用#快拍秀#"));
		// After the dialog the login screen starts the next screen and finishes itself.
		assertNotNull(shadowOf(web).getNextStartedActivity());
		assertTrue(web.isFinishing());
	}
}
