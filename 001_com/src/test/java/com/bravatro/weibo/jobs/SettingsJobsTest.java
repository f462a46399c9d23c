package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.AboutAct;
import com.bravatro.weibo.DlgAlertAct;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.MoreAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.clientService.Ader;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.set.ClientSetAct;
import com.bravatro.weibo.video.CameraAct;

import stubs.server.StubServer;

/** Jobs 62, 64 and 66-71: settings and upkeep, against the replacement server (63, 65, 70 and 72 have their own tests). */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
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

	static MoreAct more() {
		Jobs.logIn("amy");
		return Robolectric.buildActivity(MoreAct.class).setup().get();
	}

	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/** The title of the app's own confirm dialog (AlertDlg) now showing, or null. */
	static String dlgTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() || d.findViewById(R.id.sure) == null ? null : text(d.findViewById(R.id.title));
	}

	/** Taps row pos of a list through its own row view; returns that view. */
	static View tap(ListView list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		list.performItemClick(row, pos, pos);
		return row;
	}

	/** Job 62: the settings from More: a switch, the check interval, the reminder kinds, and clearing the cache. */
	@Test
	public void clientSettingsAreStoredAndTheCacheCleared() throws Exception {
		MoreAct more = more();
		more.findViewById(R.id.layout_param_set).performClick();
		ClientSetAct set = Jobs.next(more, ClientSetAct.class);
		ListView list = set.getListView();
		assertEquals(6, list.getCount());

		assertTrue(tap(list, 2).findViewById(R.id.check).isSelected());
		assertEquals(1, Prefers.getPrefers().getValue("SoundNotice", 0));
		View interval = tap(list, 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(10, Prefers.getPrefers().getValue("CheckInterval", 5));
		assertEquals("10分钟", text(interval.findViewById(R.id.sel_value)));
		tap(list, 4);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(kinds).clickOnItem(0);// no reminder of new videos
		kinds.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1 | 2 | 4 | 8, Prefers.getPrefers().getValue("Checks", 111));

		File thumb = new File(MyEnvironment.PATH_PROFILE, "5_head");
		Files.write(thumb.toPath(), new byte[300]);
		tap(list, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.settle(() -> !thumb.exists() && "已成功清除缓存！".equals(Jobs.toast()));
	}

	/** Job 64: More finds version 2.6.0 and downloads it; the app in front offers to install it and hands it to the installer. */
	@Test
	public void anUpgradeIsFoundDownloadedAndHandedToTheInstaller() throws Exception {
		MoreAct more = more();
		more.findViewById(R.id.layout_version).performClick();
		Jobs.settle(() -> "发现新版本V2.6.0，是否下载？".equals(dlgTitle()));
		// the host's part: the app is in front
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(more, MoreAct.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();

		ShadowNotificationManager bar = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		Jobs.settle(() -> shadowOf(more).peekNextStartedActivity() != null);
		assertNull(bar.getNotification(1000));
		DlgAlertAct dlg = Jobs.next(more, DlgAlertAct.class);
		assertEquals("新版本下载完毕,现在安装？", text(dlg.findViewById(R.id.des)));
		dlg.findViewById(R.id.sure).performClick();
		Intent install = shadowOf(dlg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertEquals("PK", new String(apk, 0, 2));

		MoreAct again = Robolectric.buildActivity(MoreAct.class).setup().get();
		assertEquals("(发现最新 V2.6.0)", text(again.findViewById(R.id.version_new)));
	}

	/** Job 66: About, from More, shows the version and the channel build's texts. */
	@Test
	public void aboutShowsTheVersion() {
		MoreAct more = more();
		more.findViewById(R.id.layout_about).performClick();
		AboutAct about = Jobs.next(more, AboutAct.class);
		assertEquals("版本 V2.5.3", text(about.findViewById(R.id.version)));
		assertEquals("Android版", text(about.findViewById(R.id.os_txt)));
		assertEquals(View.VISIBLE, about.findViewById(R.id.support).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.layout_copyright).getVisibility());
		about.findViewById(R.id.back).performClick();
		assertTrue(about.isFinishing());
	}

	/** Job 67: the bottom bar: the own page's button does nothing, another page is brought forward with a fresh session, the camera opens; one page of each kind lives. */
	@Test
	public void theBottomBarSwitchesPages() {
		MoreAct more = more();
		assertEquals("默认", text(more.findViewById(R.id.theme_now)));
		more.findViewById(R.id.bar_main_more).performClick();
		assertNull(shadowOf(more).getNextStartedActivity());

		CacheService.set("VBlog", "a video being looked at");
		more.findViewById(R.id.bar_main_square).performClick();
		Intent square = shadowOf(more).getNextStartedActivity();
		assertEquals(SquareAct.class.getName(), square.getComponent().getClassName());
		assertTrue((square.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertNull(CacheService.get("VBlog", false));
		more.findViewById(R.id.bar_main_camera).performClick();
		assertEquals(CameraAct.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		assertFalse(more.findViewById(R.id.bar_main_camera).isSelected());
		more.findViewById(R.id.layout_home).performClick();
		assertEquals(CacheService.User_Id, Jobs.next(more, HomePageAct.class).getIntent().getLongExtra("UId", -1));

		Robolectric.buildActivity(MoreAct.class).setup();
		assertTrue(more.isFinishing());
	}

	/** Job 67: a bar page opened with no one logged in leaves at once through RootAct. */
	@Test
	public void aBarPageWithoutAUserExits() {
		MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
		assertTrue(more.isFinishing());
		Intent root = shadowOf(more).getNextStartedActivity();
		assertEquals(RootAct.class.getName(), root.getComponent().getClassName());
		assertTrue(root.getBooleanExtra("IsFinish", false));
	}

	/** Job 68: the first square loaded activates the device once with its IMEI; the event logs reach the server too (job 47). */
	@Test
	public void theFirstSquareActivatesTheDevice() {
		Jobs.logIn("amy");
		Robolectric.buildActivity(SquareAct.class).setup();
		Jobs.settle(() -> CacheService.DeviceActived);
		assertTrue(Prefers.getPrefers().exist("52"));
		SquareAct again = Robolectric.buildActivity(SquareAct.class).setup().get();// the next load asks no more
		Jobs.settle(() -> ((ViewGroup) again.findViewById(R.id.layout_square)).getChildCount() > 0);
		String log = Jobs.serverLog(), line = "device imei=" + SkinDef.IMEI + " ";
		assertTrue(log.contains(line));
		assertEquals(log.indexOf(line), log.lastIndexOf(line));
	}

	/** Job 69: the first background check after login refreshes the server constants, bindable accounts, topics, @-names and ads. */
	@Test
	public void theFirstCheckRefreshesWhatTheServerKeeps() throws Exception {
		// the check sleeps at night: the device's clock says it is about noon
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		long bob = Jobs.logIn("bob").uid;
		Jobs.logIn("amy");
		assertTrue(new UserService().followingAdd(bob));
		CheckService.getThis().stopService();
		LoadImgHandler.get();// a screen of the app has been shown
		Jobs.logIn("amy");
		Jobs.settle(() -> Ader.getAder().getAdBannerCur() != null);
		assertEquals("夏日短片大赛", Ader.getAder().getAdBannerCur().title);
		assertEquals("http://service.example:8080/down/servlet/", ServerConst.PUBLISH_URL);
		assertEquals("1069000000002", ServerConst.SINA_UNICOM);
		assertTrue(read("account.xml").contains("新浪微博"));
		assertTrue(read("Topics.xml").contains("我家宠物"));
		assertTrue(read("ATObjects.xml").contains("bob"));
	}

	static String read(String xml) throws Exception {
		return new String(Files.readAllBytes(new File(MyEnvironment.PATH_XML, xml).toPath()), "UTF-8");
	}

	/** Job 69: the topic and @ pickers opened before any check open at once and have their lists fetched in the background. */
	@Test
	public void thePickersHaveTheirListsFetchedInTheBackground() throws Exception {
		Jobs.logIn("amy");
		CheckService.getThis().stopService();
		BlogCommentAct act = Robolectric.buildActivity(BlogCommentAct.class).setup().get();
		act.findViewById(R.id.insert_topic).performClick();
		act.findViewById(R.id.insert_aita).performClick();
		Jobs.settle(() -> new File(MyEnvironment.PATH_XML, "Topics.xml").exists() && new File(MyEnvironment.PATH_XML, "ATObjects.xml").exists());
		assertTrue(read("Topics.xml").contains("周末去哪儿"));
	}

	/** Job 71: the square's tiles are downloaded into the cache folder, and drawn from it on the next visit without the network. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tileImagesAreCachedAndDrawnOffline() throws Exception {
		Jobs.warmUpNativeGraphics();
		Jobs.logIn("amy");
		SquareAct square = Robolectric.buildActivity(SquareAct.class).setup().get();
		Jobs.settle(() -> tileColour(square) != 0);
		int colour = tileColour(square);
		assertEquals(0xc0, Color.red(colour), 16);
		assertEquals(0x40, Color.green(colour), 16);

		StubServer.stop();
		SquareAct again = Robolectric.buildActivity(SquareAct.class).setup().get();
		Jobs.settle(() -> tileColour(again) != 0);
		assertEquals(colour, tileColour(again));
	}

	/** A pixel of the picture the first tile shows, or 0 while it shows none. */
	static int tileColour(SquareAct square) {
		ViewGroup tiles = (ViewGroup) square.findViewById(R.id.layout_square);
		ImageView v = tiles.getChildCount() == 0 ? null : (ImageView) ((ImageSwitcher) tiles.getChildAt(0)).getCurrentView();
		if (v == null || !(v.getDrawable() instanceof BitmapDrawable) || v.getScaleType() != ImageView.ScaleType.FIT_XY)
			return 0;
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(2, 2) & 0xffffff;
	}
}
