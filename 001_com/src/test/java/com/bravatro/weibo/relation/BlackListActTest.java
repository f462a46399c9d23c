package com.bravatro.weibo.relation;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.host.Jobs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A pull list (the blacklist's): its head reloads and its foot pages a list served on loopback 8080. */
@RunWith(AppTestRunner.class)
public class BlackListActTest {
	HttpServer server;
	/**
	 * Copy-on-write, because the server's handler thread adds to the list while the test thread
	 * reads it.
	 */
	final List<String> pages = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/bravatro-api-1.0/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// a <user> list (server_api.md): page 1 is full (24 users), page 2 the last (3)
				String page = ex.getRequestURI().getRawQuery().replaceAll(".*page=(\\d+).*", "$1");
				pages.add(page);
				StringBuilder xml = new StringBuilder("<root><value>ok</value><des></des>");
				// 24 users mark a full page, so the list offers another; 3 users mark the last
				// page.
				for (int i = 0, n = page.equals("1") ? 24 : 3; i < n; i++)
					xml.append("<user><user_id>").append(100 + i).append("</user_id><screen_name>u").append(i).append("</screen_name></user>");
				byte[] out = xml.append("</root>").toString().getBytes("UTF-8");
				// The length header is the byte count of the UTF-8 body, not its character count.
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
		// Stops without waiting, so the next test can bind the same port.
		server.stop(0);
	}

	@Test
	public void headReloadsAndFootPages() {
		final ListView list = Robolectric.buildActivity(BlackListAct.class).setup().get().getListView();
		View footDes = list.findViewById(R.id.foot_des);
		Jobs.settle(() -> rows(list) == 24);
		// After a full page the foot's text is visible.
		assertEquals(View.VISIBLE, footDes.getVisibility());

		list.findViewById(R.id.footview).performClick();
		Jobs.settle(() -> rows(list) == 27);
		// A short page hides the foot's text.
		assertEquals(View.GONE, footDes.getVisibility());

		// pulled down from the top past the head's height and released
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Moving from y 10 to y 300 pulls the list down 290 px, more than the head's height.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 300, 0));
		Jobs.settle(() -> rows(list) == 24);
		// Pages asked for: 1 at start, 2 from the foot, and 1 again from the pull.
		assertEquals("[1, 2, 1]", pages.toString());
		// The reload replaces the 27 rows with a fresh full page, so the foot's text returns.
		assertEquals(View.VISIBLE, footDes.getVisibility());
	}

	static int rows(ListView list) {
		// Counts only the data rows, leaving out the head and foot views the adapter wraps around
		// them.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
