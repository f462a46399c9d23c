package com.bravatro.weibo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.store.LoginUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** UserService against replies in the shape of server_api.md §4.4, served on loopback port 8080. */
@RunWith(AppTestRunner.class)
public class UserServiceTest {
	/**
	 * The root tag is left open so tests can append fields before closing it; the default reply
	 * appends only the closing tag.
	 */
	static final String OK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><value>ok</value><des></des>";
	HttpServer server;
	/** method name (between '!' and ".do") → reply body */
	final Map<String, String> replies = new HashMap<String, String>();
	/** "query|body" of every request, in order */
	final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Binds the port the services call; if another server already holds 8080, create fails and
		// the test never runs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/bravatro-api-1.0/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				// For a path ending in "!login.do" this yields "login"; a path lacking ".do" makes
				// substring throw inside the handler.
				String method = path.substring(path.lastIndexOf('!') + 1, path.lastIndexOf(".do"));
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The whole body is drained before the reply is sent, so the recorded entry holds
				// the complete form.
				for (int b; (b = in.read()) != -1;)
					body.write(b);
				// Stored as method?query|body. The query is kept raw, so escapes appear as sent,
				// and a request without a query records the text "null".
				requests.add(method + "?" + ex.getRequestURI().getRawQuery() + "|" + body.toString("UTF-8"));
				String reply = replies.containsKey(method) ? replies.get(method) : OK + "</root>";
				byte[] out = reply.getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				// The length given is the byte count of the UTF-8 reply, which for non-ASCII text
				// differs from its character count.
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The token is static, so a value set by one test would otherwise reach the next.
		CacheService.User_token = null;
	}

	@Test
	public void loginFillsTheUserAndAWrongPasswordGives40022() {
		replies.put("login", OK + "<user_tocken>tk5</user_tocken><user_id>5</user_id>"
				+ "<screen_name>Ann</screen_name><user_image>http://h/i?u=5</user_image><invite>1</invite></root>");
		LoginUser u = new UserService().login("ann@mail", "secret", "22");
		assertEquals("tk5", u.userTocken);
		assertEquals(5, u.uid);
		assertEquals("Ann", u.nickName);
		assertTrue(u.inviteToAccount);
		assertEquals("ann@mail", u.user);
		String req = requests.get(0);
		// Login goes without a token: the query has imei but no user_tocken. The form body carries
		// name, password and account_id in that order, with @ encoded as %40.
		assertTrue(req, req.contains("imei=") && !req.contains("user_tocken"));
		assertTrue(req, req.endsWith("|name=ann%40mail&password=secret&account_id=22"));

		// An error reply makes login return null, and the reply's value and des become the error
		// code and description.
		replies.put("login", "<root><value>40022</value><des>wrong password</des></root>");
		UserService service = new UserService();
		assertNull(service.login("ann@mail", "bad", null));
		assertEquals(ConstService.RET_USER_PASS, service.getErrCode());
		assertEquals("wrong password", service.getErrDes());
	}

	@Test
	public void followersArePagedAndParsed() {
		replies.put("loadFollowers", OK + "<user><user_id>7</user_id><screen_name>Bo</screen_name><relation>2</relation></user>"
				+ "<user><user_id>8</user_id><screen_name>Cy</screen_name><relation>3</relation></user></root>");
		UserService service = new UserService();
		// Called with 5 and 24, the query must read user_id=5&page=2&count=24. With two users in
		// the reply, listAfresh is false.
		List<UserGeneral> users = service.loadFollowers(5, 24);
		assertEquals(2, users.size());
		assertEquals("Cy", users.get(1).nickName);
		assertFalse(service.listAfresh());
		assertTrue(requests.get(0), requests.get(0).startsWith("loadFollowers?user_id=5&page=2&count=24"));
	}

	@Test
	public void sendLetterPostsWithTheTokenAndGivesMinusOneOnError() {
		CacheService.User_token = "tk5";
		replies.put("sendLetter", OK + "<message_id>42</message_id></root>");
		assertEquals(42, new UserService().sendLetter("hi you", 7, "p1"));
		// With a token cached, it is appended to the query as &user_tocken after an empty first
		// parameter. The body carries user_id, then text with the space encoded as +, then
		// post_id.
		assertEquals("sendLetter?&user_tocken=tk5|user_id=7&text=hi+you&post_id=p1", requests.get(0));

		replies.put("sendLetter", "<root><value>40101</value><des>blocked</des></root>");
		// Any non-ok value makes sendLetter return -1 instead of a message id.
		assertEquals(-1, new UserService().sendLetter("hi", 7, null));
	}

	@Test
	public void deviceActiveIsRememberedOnlyOnSuccess() {
		// A non-ok value must leave both the static flag and the stored preference unset; the ok
		// reply that follows shows the flag depends on the reply.
		replies.put("deviceActive", "<root><value>500</value></root>");
		new UserService().deviceActive();
		assertFalse(CacheService.DeviceActived);
		assertFalse(Prefers.getPrefers().exist(Prefers.KEY_ONCE_DEVICE_ACTIVE));

		replies.remove("deviceActive");
		new UserService().deviceActive();
		assertTrue(CacheService.DeviceActived);
		assertTrue(Prefers.getPrefers().exist("52"));
		// Index 1 is the second deviceActive call, the one that succeeded.
		assertTrue(requests.get(1), requests.get(1).contains("cpId=") && requests.get(1).contains("imei="));
	}

	@Test
	public void atNamesOnTheUiThreadComeOnlyFromTheFileFilledInTheBackground() throws Exception {
		replies.put("loadATObject", OK + "<key>Ann</key><key> Bo </key></root>");
		UserService service = new UserService();
		// With true, the first call returns null at once and getXml stays null. ATObjects.xml is
		// filled afterwards, so the test waits until the file has content.
		assertNull(service.loadATObject(true, false));
		assertNull(service.getXml());
		java.io.File file = new java.io.File(MyEnvironment.PATH_XML + "ATObjects.xml");
		Jobs.settle(() -> file.length() > 0);
		// The second call, with false, reads the names from that file, trimming " Bo " to "Bo". It
		// makes no request, since requests still holds one entry.
		assertEquals("[Ann, Bo]", String.valueOf(new UserService().loadATObject(false, false)));
		assertEquals(1, requests.size());
	}
}
