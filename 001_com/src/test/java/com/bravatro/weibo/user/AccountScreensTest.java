/*
 * Opens the account, settings and message screens under Robolectric, with a logged-in user cached
 * before each test and reset after it. open builds whatever Activity an Intent names, runs it
 * through setup, and requires a non-empty R.id.title text. Every screen reached through open must
 * therefore have a title view. open is used both for intents that the More screen starts and for
 * intents built directly.
 */
package com.bravatro.weibo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.bravatro.weibo.AccountInfoEditAct;
import com.bravatro.weibo.DlgAlertAct;
import com.bravatro.weibo.HomeGroupSelAct;
import com.bravatro.weibo.InputAct;
import com.bravatro.weibo.MoreAct;
import com.bravatro.weibo.PrefaceGallery;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.store.LoginUser;

/** The account, settings and message screens open from their starters with the app's layouts. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest {

	@Before
	public void loggedIn() {
		// Filled before every test so screens see a logged-in user; resetUser in loggedOut keeps
		// it from reaching the next test.
		LoginUser user = new LoginUser();
		user.userTocken = "token_unknow";
		user.uid = 5;
		user.nickName = "小明";
		user.user = "ming@mail.example";
		user.pw = "secret1";
		user.accountId = "0";
		CacheService.getService().cacheUser(user);
	}

	@After
	public void loggedOut() {
		CacheService.getService().resetUser();
	}

	static Activity open(Intent intent) throws Exception {
		// The class is looked up by name from the Intent's component, so an intent without a
		// component fails here with a NullPointerException.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		// A screen without a title view fails with a NullPointerException rather than the
		// assertion; the class name is the assertion's message.
		assertTrue(intent.getComponent().getClassName(), ((TextView) screen.findViewById(R.id.title)).getText().length() > 0);
		return screen;
	}

	@Test
	public void moreAndItsRowsAndTheMessagesTabOpen() throws Exception {
		MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
		// On More, its own bottom-bar entry is selected and the help row is hidden.
		assertTrue(more.findViewById(R.id.bar_main_more).isSelected());
		assertEquals(View.GONE, more.findViewById(R.id.layout_help).getVisibility());
		int[] rows = { R.id.layout_about, R.id.layout_suggest, R.id.layout_user_manage, R.id.layout_account,
				R.id.layout_param_set, R.id.layout_private_set, R.id.layout_favs, R.id.layout_black,
				R.id.layout_invite_friend, R.id.bar_main_info };
		// Each click must start an activity. getNextStartedActivity hands them back in order, and
		// a row that starts none gives null, which open fails on.
		for (int row : rows) {
			more.findViewById(row).performClick();
			open(shadowOf(more).getNextStartedActivity());
		}
		// The info screen opens with the letters tab selected.
		Activity info = open(new Intent(more, com.bravatro.weibo.info.InfoAct.class));
		assertTrue(info.findViewById(R.id.tab_letters).isSelected());
	}

	@Test
	public void profileLoginAndRegistrationScreensOpen() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		for (Class<?> c : new Class<?>[] { AccountInfoEditAct.class, PwModifyAct.class, PassForgetAct.class,
				RegistEmailAct.class, RegistSmsAct.class })
			open(new Intent(caller, c));
		// For this cached user the bind layout shows and the cancel layout is hidden.
		Activity bind = open(new Intent(caller, PhoneBindAct.class));
		assertEquals(View.VISIBLE, bind.findViewById(R.id.layout_phone_bind).getVisibility());
		assertEquals(View.GONE, bind.findViewById(R.id.layout_phone_cancel).getVisibility());
		// InputAct puts the Content extra into its content field.
		Activity input = open(new Intent(caller, InputAct.class).putExtra("Title", "简介修改").putExtra("Content", "你好"));
		assertEquals("你好", ((TextView) input.findViewById(R.id.content)).getText().toString());

		// The login activity class comes from the SyncAccount cached under "SyncAccount", here id
		// 23; its account title must be the accountName followed by 账号登录.
		SyncAccount renren = new SyncAccount();
		renren.accoutId = 23;
		renren.accountName = "人人网";
		CacheService.set("SyncAccount", renren);
		Activity sync = open(new Intent(caller, renren.getLoginActClass()).putExtra("AsUser", true));
		assertEquals("人人网账号登录", ((TextView) sync.findViewById(R.id.account_title)).getText().toString());
	}

	@Test
	public void upgradeDialogGroupPickerAndHelpPagesOpen() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Type 2 must label the cancel button 稍后提醒.
		Activity dlg = open(new Intent(caller, DlgAlertAct.class).putExtra("Type", 2));
		assertEquals("稍后提醒", ((TextView) dlg.findViewById(R.id.cancel)).getText().toString());

		Activity group = Robolectric.buildActivity(HomeGroupSelAct.class).setup().get();
		// Choosing the attention row sets a result intent whose Choice extra is 关注视频.
		group.findViewById(R.id.txt_attention).performClick();
		assertEquals("关注视频", shadowOf(group).getResultIntent().getCharSequenceExtra("Choice").toString());

		// In help-only mode the gallery has 4 pages, and the first progress dot uses the page_gray
		// drawable.
		Activity help = Robolectric.buildActivity(PrefaceGallery.class,
				new Intent(caller, PrefaceGallery.class).putExtra("Help_show_only", true)).setup().get();
		assertEquals(4, ((Gallery) help.findViewById(R.id.gallery)).getAdapter().getCount());
		assertEquals(R.drawable.page_gray, shadowOf(help.findViewById(R.id.progress1).getBackground()).getCreatedFromResId());
	}
}
