/*
 * Runs the own-account login, guest registration and Login189Act screens against StubServer, which
 * is started fresh for each test. Each flow is driven through views and clicks, and Jobs.settle
 * waits for the outcome, such as a toast, a cached token or a finishing activity, before the
 * checks. assertLoggedIn holds the shared end state of a login, and token turns the asynchronous
 * callback of EmpAPI.getAccessToken into a plain return value.
 */
package com.bravatro.weibo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.lorrizo.api.AuthView;
import cn.lorrizo.api.EmpAPI;
import cn.lorrizo.api.http.Callback;

import com.bravatro.weibo.MoreAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.RootAct;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;

import stubs.server.StubServer;

/** Jobs 5, 8 and 12 against the replacement server: own account, a visitor registering, the 189 OAuth page and token. */
@RunWith(AppTestRunner.class)
public class LoginScreensTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** loginPost: the new user is cached and the app goes back through LoginChoiceAct to the square. */
	static void assertLoggedIn(Activity act) {
		// The screen started after login must be LoginChoiceAct, carrying a RedirectIntent to
		// SquareAct in its extras.
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(LoginChoiceAct.class.getName(), next.getComponent().getClassName());
		assertEquals(SquareAct.class.getName(), ((Intent) next.getParcelableExtra("RedirectIntent")).getComponent().getClassName());
		assertFalse(Prefers.getPrefers().isGuestLogin());
	}

	static String toast() {
		// Reads the text from the toast_title view of the toast's own layout; a toast without that
		// view makes this throw.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title)).getText().toString();
	}

	@Test
	public void ownAccountLogsInAndAWrongPasswordShowsTheServersMessage() {
		// Registering through the service first gives the server an account for the screen to log
		// into.
		new UserService().registUser("ann@mail.example", "secret1", "ann", 2);
		LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) act.findViewById(R.id.email)).setText("ann@mail.example");
		((EditText) act.findViewById(R.id.password)).setText("wrong1");
		act.findViewById(R.id.sure).performClick();
		// The wrong password must show the server's message as a toast and start no screen.
		Jobs.settle(() -> ShadowToast.getLatestToast() != null && "用户名或密码错误".equals(toast()));
		assertNull(shadowOf(act).getNextStartedActivity());

		((EditText) act.findViewById(R.id.password)).setText("secret1");
		act.findViewById(R.id.sure).performClick();
		// The same activity is reused with the right password. Once a token is cached the login
		// has gone through, and the stored login account's first field is the email.
		Jobs.settle(() -> CacheService.User_token != null);
		assertLoggedIn(act);
		assertEquals("ann", CacheService.Base_User.nickName);
		assertEquals("ann@mail.example", Prefers.getPrefers().getLoginAccount()[0]);
	}

	/** Job 8: a visitor registers from More's account management, is cached as a login is, and ends on the square. */
	@Test
	public void aVisitorRegistersFromMoreAndEndsOnTheSquare() {
		// The user cached here comes from logging in as "Visitor*User"; clicking account
		// management on More must then lead to GuestRegistAct.
		CacheService.getService().cacheUser(new UserService().login("Visitor*User", "no", null));
		MoreAct more = Robolectric.buildActivity(MoreAct.class).setup().get();
		more.findViewById(R.id.layout_user_manage).performClick();
		GuestRegistAct act = Jobs.next(more, GuestRegistAct.class);
		((EditText) act.findViewById(R.id.nick)).setText("bob");
		((EditText) act.findViewById(R.id.password)).setText("secret2");
		act.findViewById(R.id.sure).performClick();
		Jobs.settle(act::isFinishing);
		// After registering, the flow goes through RootAct, which starts SquareAct.
		RootAct root = Jobs.next(act, RootAct.class);
		assertEquals(SquareAct.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Prefers.getPrefers().isGuestLogin());
		assertEquals(String.valueOf(Long.MAX_VALUE), Prefers.getPrefers().getValue("61"));
		assertEquals("bob", CacheService.Base_User.nickName);
		// The new nick and password must work for a fresh login.
		assertNotNull(new UserService().login("bob", "secret2", null));
	}

	@Test
	public void the189AccountLogsInFromTheOAuthRedirect() {
		SyncAccount acc = new SyncAccount();
		acc.accoutId = SyncAccount.ID_189;
		acc.accountName = "天翼";
		CacheService.set("SyncAccount", acc);
		// With AsUser true and a SyncAccount of ID_189 cached, the activity starts AuthView for a
		// result.
		Login189Act act = Robolectric.buildActivity(Login189Act.class, new Intent().putExtra("AsUser", true)).setup().get();
		Intent auth = shadowOf(act).getNextStartedActivityForResult().intent;
		AuthView view = Robolectric.buildActivity(AuthView.class, auth).setup().get();
		// The WebView is taken as the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://oauth.api.189.cn/emp/oauth2/authorize?") && url.contains("response_type=token"));
		// A page start whose URL carries access_token and expires_in must make AuthView finish;
		// idling the main looper lets the posted work run before isFinishing is checked.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.melrato.example/?access_token=tok189&expires_in=3600", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());

		// Handing AuthView's result back to the login activity makes it log in, and the stored
		// login account's third field becomes "26".
		shadowOf(act).receiveResult(auth, Activity.RESULT_OK, shadowOf(view).getResultIntent());
		Jobs.settle(() -> CacheService.User_token != null);
		assertLoggedIn(act);
		assertEquals("26", Prefers.getPrefers().getLoginAccount()[2]);
	}

	/** Job 12: EmpAPI.getAccessToken gets a token from the 189 sign-in service for an app_id, and an error reply without one. */
	@Test
	public void empApiGetsA189TokenForAnAppId() {
		// A reply for an app id must hold a 32-character access_token and an expires_in of "3600".
		Bundle token = (Bundle) token("app1");
		assertEquals(32, token.getString("access_token").length());
		assertEquals("3600", token.getString("expires_in"));
		// Without an app_id the callback gets the failure text rather than a Bundle.
		assertEquals("缺少参数 app_id", token(null));
	}

	/** What EmpAPI hands its callback: the reply's values, or the failure's text. */
	static Object token(String appId) {
		// A one-element array lets the anonymous callback store its result in a local. Whichever
		// of onSuccess or onFail runs fills it, and settle waits until it is non-null, so a null
		// Bundle or message would never end the wait.
		Object[] got = new Object[1];
		EmpAPI.getAccessToken(appId, "secret1", null, null, new Callback() {
			@Override
			public void onSuccess(Bundle values) {
				got[0] = values;
			}

			@Override
			public void onFail(String message) {
				got[0] = message;
			}
		});
		Jobs.settle(() -> got[0] != null);
		return got[0];
	}
}
