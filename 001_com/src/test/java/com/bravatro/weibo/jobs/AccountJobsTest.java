/*
 * Drives the account screens as a user would, against the replacement server. Buttons are clicked,
 * fields typed and dialogs answered, and the next screen is built from the intent the last one
 * started. Background work is waited for with Jobs.settle, on the cached login, a toast, a view's
 * state or the server's own answer. Results between screens are delivered by hand with
 * receiveResult, and intents sent back to an open screen with newIntent. What a job leaves behind
 * is checked in Prefers, CacheService, the server's log and fresh UserService calls.
 */
package com.bravatro.weibo.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.bravatro.weibo.host.Jobs.serverLog;
import static com.bravatro.weibo.host.Jobs.toast;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.AccountInfoEditAct;
import com.bravatro.weibo.InputAct;
import com.bravatro.weibo.MoreAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UPrivate;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.set.PrivateSetAct;
import com.bravatro.weibo.user.AccountManageAct;
import com.bravatro.weibo.user.LoginAct;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.user.LoginOathWebAct;
import com.bravatro.weibo.user.LoginSyncAccountAct;
import com.bravatro.weibo.user.PassForgetAct;
import com.bravatro.weibo.user.PhoneBindAct;
import com.bravatro.weibo.user.PwModifyAct;
import com.bravatro.weibo.user.RegistEmailAct;
import com.bravatro.weibo.user.RegistSmsAct;
import com.bravatro.weibo.user.UserManageAct;

import stubs.server.StubServer;

/** Jobs 4-19: logging in, registering, and managing the account, against the replacement server. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

	/**
	 * The server runs only for the length of each test.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Taps row pos of a list as the user would, through its own row view. */
	static void tap(AdapterView<?> list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * The server's reply listing bindable accounts, as a raw string; the tests search it for an
	 * account_id followed by its account_bind flag.
	 */
	static String bindable() {
		return new UserService().loadBindableAccount(false);
	}

	/** Job 4: the login choice lists the own account and the platforms (registering: job 6) and lets a visitor in. */
	@Test
	public void theLoginChoiceListsTheAccountsAndLetsAVisitorIn() {
		// Grid row 1 is the platform tile checked by its title. There are six tiles in all, and
		// four more logins under layout_more_account.
		ActivityController<LoginChoiceAct> c = Robolectric.buildActivity(LoginChoiceAct.class).setup();
		LoginChoiceAct choice = c.get();
		GridView grid = (GridView) choice.findViewById(R.id.grid);
		assertEquals("新浪微博账号", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.title)).getText().toString());
		assertEquals(6, grid.getCount());
		assertEquals(4, ((LinearLayout) choice.findViewById(R.id.layout_more_account)).getChildCount());
		// The visitor login runs in the background; settle waits for the cached login, after which
		// the guest flag is set.
		choice.findViewById(R.id.btn_visitor).performClick();
		Jobs.settle(CacheService::logined);
		assertTrue(Prefers.getPrefers().isGuestLogin());
		// Delivering the intent the screen started back to it as a new intent is what makes it
		// finish and start SquareAct.
		c.newIntent(shadowOf(choice).getNextStartedActivity());
		assertTrue(choice.isFinishing());
		assertEquals(SquareAct.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 5: a forgotten password is asked for from the login screen, and the server mails it to the address. */
	@Test
	public void aForgottenPasswordIsMailed() {
		// The account must exist on the server before its password can be asked for.
		new UserService().registUser("amy@mail.example", "secret1", "amy", 2);
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		login.findViewById(R.id.pw_find).performClick();
		PassForgetAct forget = Jobs.next(login, PassForgetAct.class);
		type(forget, R.id.bindEntity, "amy@mail.example");
		forget.findViewById(R.id.sure).performClick();
		// The wait ends when the success toast shows; the server's log then holds the mail it sent
		// to that address.
		Jobs.settle(() -> "已成功发送密码找回请求,请注意查收！".equals(toast()));
		assertTrue(serverLog().contains("mail to amy@mail.example"));
	}

	/** Job 6: registering by e-mail, from the login choice, logs the new user in; the terms page opens from it. */
	@Test
	public void registeringByEmailLogsTheNewUserIn() {
		LoginChoiceAct choice = Robolectric.buildActivity(LoginChoiceAct.class).setup().get();
		choice.findViewById(R.id.btn_regist).performClick();
		// Item 0 of the registration dialog leads to the e-mail form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		RegistEmailAct regist = Jobs.next(choice, RegistEmailAct.class);
		// read opens the terms page, whose address travels in the Url extra.
		regist.findViewById(R.id.read).performClick();
		assertEquals("http://www.app.example/mobile/index/protocol", shadowOf(regist).getNextStartedActivity().getStringExtra("Url"));
		type(regist, R.id.email, "amy@mail.example");
		type(regist, R.id.password, "secret1");
		type(regist, R.id.nick, "amy");
		// img_boy is read back later as sex 1.
		regist.findViewById(R.id.img_boy).performClick();
		regist.findViewById(R.id.sure).performClick();
		// The form finishes once registering is done, leaving the new user cached, the e-mail as
		// the first stored login item, and LoginChoiceAct started.
		Jobs.settle(regist::isFinishing);
		assertEquals("amy", CacheService.getLoginUser().nickName);
		assertEquals("amy@mail.example", Prefers.getPrefers().getLoginAccount()[0]);
		assertEquals(1, new UserService().loadAccountInfo().sex);
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(regist).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 6: a taken nickname is flagged when its field is left, and registering with it logs no one in. */
	@Test
	public void aTakenNicknameIsFlaggedAndNotRegistered() {
		new UserService().registUser("bob@mail.example", "secret1", "bob", 1);
		RegistEmailAct regist = Robolectric.buildActivity(RegistEmailAct.class).setup().get();
		EditText nick = (EditText) regist.findViewById(R.id.nick);
		// The nickname is checked when focus leaves its field: the test focuses it, types, and
		// moves focus to the e-mail field.
		nick.requestFocus();
		nick.setText("bob");
		regist.findViewById(R.id.email).requestFocus();
		Jobs.settle(() -> "此昵称已被抢占了,改一个吧！".equals(toast()));
		// The first toast is kept because the wait below needs a different toast with the same
		// text; this one already matches and would end the wait at once.
		Object tip = ShadowToast.getLatestToast();
		type(regist, R.id.email, "bob2@mail.example");
		type(regist, R.id.password, "secret1");
		regist.findViewById(R.id.sure).performClick();
		Jobs.settle(() -> ShadowToast.getLatestToast() != tip && "此昵称已被抢占了,改一个吧！".equals(toast()));
		// A refused registration logs no one in and leaves the form open.
		assertFalse(CacheService.logined());
		assertFalse(regist.isFinishing());
	}

	/** Job 7: registering by phone logs the new user in by nickname and texts what the server asks to the number it gives. */
	@Test
	public void registeringByPhoneSendsTheTextTheServerAsksFor() {
		RegistSmsAct regist = Robolectric.buildActivity(RegistSmsAct.class).setup().get();
		// No phone number is typed: the server picks both the number to text and the text, and
		// logs what it asked for.
		type(regist, R.id.password, "secret1");
		type(regist, R.id.nick, "amy");
		regist.findViewById(R.id.sure).performClick();
		Jobs.settle(regist::isFinishing);
		// A phone registration stores the nickname as the login name.
		assertEquals("amy", Prefers.getPrefers().getLoginAccount()[0]);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10690000009", sms.getDestinationAddress());
		// The server's log line names the user's id, the number with +86 in front, and the same
		// text the shadow SMS manager recorded.
		assertTrue(serverLog().contains("sms asked of user " + CacheService.getUid() + " to +8610690000009: " + sms.getText()));
	}

	/** Job 9: a platform's tile opens the name-and-password login, which logs in as that platform's user. */
	@Test
	public void aPlatformAccountLogsInByNameAndPassword() {
		LoginChoiceAct choice = Robolectric.buildActivity(LoginChoiceAct.class).setup().get();
		GridView grid = (GridView) choice.findViewById(R.id.grid);
		// The row view is clicked directly, not through the grid, which works only because the
		// adapter's view handles its own click.
		View renren = grid.getAdapter().getView(2, null, grid);
		assertEquals("人人网账号", ((TextView) renren.findViewById(R.id.title)).getText().toString());
		renren.performClick();
		LoginSyncAccountAct login = Jobs.next(choice, LoginSyncAccountAct.class);
		type(login, R.id.account, "amy.renren");
		type(login, R.id.password, "pw1");
		login.findViewById(R.id.sure).performClick();
		Jobs.settle(CacheService::logined);
		// The stored login is the name, the password and "23", the same id that bindable() reports
		// for this platform in job 13.
		assertArrayEquals(new String[] { "amy.renren", "pw1", "23" }, Prefers.getPrefers().getLoginAccount());
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 10: a platform's web page hands its token back in the redirect, and the app logs in with it. */
	@Test
	public void aPlatformsWebPageLogsInWithItsToken() {
		// Child 3 of layout_more_account, clicked below, opens the web login, whose first load is
		// the platform's authorization page.
		LoginChoiceAct choice = Robolectric.buildActivity(LoginChoiceAct.class).setup().get();
		((LinearLayout) choice.findViewById(R.id.layout_more_account)).getChildAt(3).performClick();
		LoginOathWebAct web = Jobs.next(choice, LoginOathWebAct.class);
		WebView page = (WebView) web.findViewById(R.id.web_view);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://www.douban.com/service/auth2/auth?"));
		// The redirect is handed to the page's WebViewClient as it starts loading. The token in
		// the URL fragment is what the app logs in with, and it becomes the second stored login
		// item.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://www.melrato.example/#access_token=tok30&expires_in=3600", null);
		Jobs.settle(CacheService::logined);
		assertArrayEquals(new String[] { "OAth*User", "tok30", "30" }, Prefers.getPrefers().getLoginAccount());
	}

	/** Job 13: a platform account is bound from the account list through its login screen, then unbound. */
	@Test
	public void aPlatformAccountIsBoundAndUnbound() {
		Jobs.logIn("amy");
		// Row 1 of the account list starts a LoginSyncAccountAct; the test builds it from that
		// intent, and logging in there binds the platform to amy.
		AccountManageAct manage = Robolectric.buildActivity(AccountManageAct.class).setup().get();
		ListView list = manage.getListView();
		tap(list, 1);
		Intent bind = shadowOf(manage).getNextStartedActivity();
		LoginSyncAccountAct login = Robolectric.buildActivity(LoginSyncAccountAct.class, bind).setup().get();
		type(login, R.id.account, "amy.renren");
		type(login, R.id.password, "pw1");
		login.findViewById(R.id.sure).performClick();
		Jobs.settle(login::isFinishing);
		assertTrue(bindable().contains("<account_id>23</account_id><account_bind>1</account_bind>"));

		// A fresh row view shows the bound status; its cancel button asks for confirmation first.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("已绑定", ((TextView) row.findViewById(R.id.status)).getText().toString());
		row.findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Unbinding is checked on the server by polling until the flag turns to 0.
		Jobs.settle(() -> bindable().contains("<account_id>23</account_id><account_bind>0</account_bind>"));
	}

	/** Job 14: an account added through the account list is switched to; the list keeps the one left. */
	@Test
	public void anAddedAccountIsSwitchedTo() {
		// bob must exist on the server; amy is the user logged in when the list opens.
		new UserService().registUser("bob@mail.example", "secret2", "bob", 1);
		Jobs.logIn("amy");
		ActivityController<UserManageAct> c = Robolectric.buildActivity(UserManageAct.class).setup();
		UserManageAct manage = c.get();
		manage.findViewById(R.id.add_user).performClick();
		LoginChoiceAct choice = Jobs.next(manage, LoginChoiceAct.class);
		GridView grid = (GridView) choice.findViewById(R.id.grid);
		grid.getAdapter().getView(0, null, grid).performClick();
		LoginAct login = Jobs.next(choice, LoginAct.class);
		type(login, R.id.email, "bob@mail.example");
		type(login, R.id.password, "secret2");
		login.findViewById(R.id.sure).performClick();
		// The login screen ends by starting an intent. Delivered to the still open list as a new
		// intent, it leaves amy cached and puts bob in row 1.
		Jobs.settle(() -> shadowOf(login).peekNextStartedActivity() != null);
		c.newIntent(shadowOf(login).getNextStartedActivity());
		assertEquals("amy", CacheService.getLoginUser().nickName);

		// bob's row is tapped and the list left with back; once it finishes, bob is the cached
		// user and MoreAct is next.
		tap(manage.getListView(), 1);
		manage.findViewById(R.id.back).performClick();
		Jobs.settle(manage::isFinishing);
		assertEquals("bob", CacheService.getLoginUser().nickName);
		assertEquals(MoreAct.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
		// After destroy, the stored entry UGM_1 begins with amy's e-mail and password, one per
		// line, so the account switched away from is kept.
		c.destroy();
		assertTrue(Prefers.getPrefers().getValue("UGM_1").startsWith("amy@mail.example\nsecret1\n"));
	}

	/** Job 15: logging out from More forgets the password, keeps the name, and returns to the login choice. */
	@Test
	public void loggingOutFromMoreReturnsToTheLoginChoice() {
		Jobs.logIn("amy");
		MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
		// Logout asks for confirmation. After sure the cached login is gone, and the stored login
		// keeps only the name, with the password and third item null.
		more.findViewById(R.id.layout_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		assertFalse(CacheService.logined());
		assertArrayEquals(new String[] { "amy@mail.example", null, null }, Prefers.getPrefers().getLoginAccount());
		assertTrue(more.isFinishing());
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 16: the password changed from the profile page is stored, and it is the one that logs in. */
	@Test
	public void aChangedPasswordIsStoredAndLogsIn() {
		Jobs.logIn("amy");
		AccountInfoEditAct edit = Robolectric.buildActivity(AccountInfoEditAct.class).setup().get();
		// The password form needs the old password to be the one amy registered with.
		edit.findViewById(R.id.layout_pw_modify).performClick();
		PwModifyAct pw = Jobs.next(edit, PwModifyAct.class);
		type(pw, R.id.pw_old, "secret1");
		type(pw, R.id.pw_new, "secret2");
		pw.findViewById(R.id.sure).performClick();
		Jobs.settle(pw::isFinishing);
		// The new password replaces the second stored login item and is accepted by a fresh login
		// on the server.
		assertEquals("secret2", Prefers.getPrefers().getLoginAccount()[1]);
		assertNotNull(new UserService().login("amy@mail.example", "secret2", null));
	}

	/** Job 17: a phone is bound with the code the server texted, shown on the profile page, and unbound again. */
	@Test
	public void aPhoneIsBoundWithTheTextedCodeAndUnbound() {
		Jobs.logIn("amy");
		AccountInfoEditAct edit = Robolectric.buildActivity(AccountInfoEditAct.class).setup().get();
		TextView phone = (TextView) edit.findViewById(R.id.phone_binded);
		// The profile page loads the account in the background; the wait ends when it shows the
		// unbound text.
		Jobs.settle(() -> "未绑定".equals(phone.getText().toString()));
		edit.findViewById(R.id.layout_phone_bind).performClick();
		PhoneBindAct bind = Jobs.next(edit, PhoneBindAct.class);
		type(bind, R.id.phone, "13800138000");
		// sure asks the server to text a code. The code field appears once the code is sent, and
		// the test reads the code from the server's log.
		bind.findViewById(R.id.sure).performClick();
		Jobs.settle(() -> bind.findViewById(R.id.layout_verify_code).getVisibility() == View.VISIBLE);
		Matcher code = Pattern.compile("sms to 13800138000: code (\\d+)").matcher(serverLog());
		assertTrue(code.find());
		type(bind, R.id.verify_code, code.group(1));
		bind.findViewById(R.id.bind).performClick();
		Jobs.settle(bind::isFinishing);
		// The finished bind screen's result is delivered to the profile page by hand, after which
		// it shows the bound number.
		shadowOf(edit).receiveResult(bind.getIntent(), Activity.RESULT_OK, shadowOf(bind).getResultIntent());
		assertEquals("13800138000", phone.getText().toString());

		edit.findViewById(R.id.layout_phone_bind).performClick();
		PhoneBindAct unbind = Jobs.next(edit, PhoneBindAct.class);
		// Unbinding asks for confirmation. The cancel layout hides once the server has done it,
		// and the account then has an empty bound phone.
		unbind.findViewById(R.id.bind_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Jobs.settle(() -> unbind.findViewById(R.id.layout_phone_cancel).getVisibility() == View.GONE);
		assertEquals("", new UserService().loadAccountInfo().bindedPhone);
	}

	/** Job 18: the profile page saves a new nickname, bio (InputAct), sex, city and an avatar picked from the gallery. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theProfileIsSavedWithANewAvatar() throws Exception {
		// Native graphics are warmed before any loader thread decodes the avatar.
		Jobs.warmUpNativeGraphics();
		Jobs.logIn("amy");
		AccountInfoEditAct edit = Robolectric.buildActivity(AccountInfoEditAct.class).setup().get();
		Jobs.settle(() -> "amy".equals(((TextView) edit.findViewById(R.id.nick_name)).getText().toString()));
		// The avatar path before the change, used to prove that a new one is saved.
		String head = new UserService().loadAccountInfo().profile;
		type(edit, R.id.nick_name, "amy2");
		edit.findViewById(R.id.layout_des).performClick();
		InputAct input = Jobs.next(edit, InputAct.class);
		type(input, R.id.content, "你好");
		input.findViewById(R.id.submit).performClick();
		// InputAct's result is delivered by hand.
		shadowOf(edit).receiveResult(input.getIntent(), Activity.RESULT_OK, shadowOf(input).getResultIntent());
		edit.findViewById(R.id.layout_gender).performClick();
		// Gender dialog row 1, read back later as sex 2.
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list), 1);
		edit.findViewById(R.id.layout_area).performClick();
		// The area dialog reuses one list: the first tap picks a province and refills the list
		// with its cities, and the second picks a city. Each label is read before its tap.
		ListView areas = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		String province = (String) areas.getItemAtPosition(0);
		tap(areas, 0);
		String city = (String) areas.getItemAtPosition(0);
		tap(areas, 0);
		edit.findViewById(R.id.layout_profile_update).performClick();
		// Avatar dialog row 1 opens the gallery with ACTION_PICK. The test answers with a content
		// URI whose stream is a 320x240 JPEG registered with the shadow resolver.
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list), 1);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri image = Uri.parse("content://media/internal/images/media/1");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(edit.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

		// Submitting sends everything in the background, and the page finishes when done. A fresh
		// load then shows each field, a changed avatar path, and the new nickname in the cached
		// user too.
		edit.findViewById(R.id.submit).performClick();
		Jobs.settle(edit::isFinishing);
		AccountInfo saved = new UserService().loadAccountInfo();
		assertEquals("amy2", saved.nickName);
		assertEquals("你好", saved.content);
		assertEquals(2, saved.sex);
		assertEquals(province + "-" + city, saved.province + "-" + saved.city);
		assertNotEquals(head, saved.profile);
		assertEquals("amy2", CacheService.getLoginUser().nickName);
	}

	/** Job 19: a privacy choice made in the privacy settings is saved on the server when leaving. */
	@Test
	public void aPrivacyChoiceIsSavedOnLeaving() {
		Jobs.logIn("amy");
		PrivateSetAct set = Robolectric.buildActivity(PrivateSetAct.class).setup().get();
		// The privacy choices load in the background; the rows exist once the adapter is set.
		Jobs.settle(() -> set.getListAdapter() != null);
		// Row 0 opens a dialog whose item 3 is read back as SCOPE_NONE for comments. The server is
		// polled after back until it holds the new scope.
		tap(set.getListView(), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		set.findViewById(R.id.back).performClick();
		assertTrue(set.isFinishing());
		Jobs.settle(() -> new UserService().getUserPrivate(CacheService.getUid()).commentScope == UPrivate.SCOPE_NONE);
	}
}
