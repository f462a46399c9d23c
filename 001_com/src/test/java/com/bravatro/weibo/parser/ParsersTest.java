/*
 * Feeds hand-written XML replies through ParserFactory into the app's SAX handlers and checks what
 * they build: sorted square items, a version with joined text, and a false result for broken or
 * null input. It runs on a plain Application, so the app's own start-up is skipped while its
 * resources stay reachable.
 */
package com.bravatro.weibo.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.bravatro.weibo.R;
import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.Version;

/** Replies in the shape of server_api.md, read by the app's SAX handlers through ParserFactory. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ParsersTest {

	@Test
	public void squareItemsAreSortedByRowAndTakeTheColumns() {
		SquareHandler handler = new SquareHandler();
		// The trend item's postion starts 0,0 and the videos item's starts 0,1, so trend sorts
		// first. The cols value of 4 is copied into each item, and show 0 turns the tile off.
		assertTrue(ParserFactory.parse("<r><value>0</value><des></des><cols>4</cols>"
				+ "<item><type>videos</type><param></param><logo>a.png;b.png</logo><title>排行</title><show>0</show><postion>0,1,2,1</postion></item>"
				+ "<item><type>trend</type><param></param><logo>c.png</logo><title>话题</title><show>1</show><postion>0,0,2,1</postion></item></r>", handler));
		List<SquareItem> items = handler.getValue();
		assertEquals(2, items.size());
		assertEquals("trend", items.get(0).type);
		assertEquals(4, items.get(1).cols);
		// The logo value "a.png;b.png" splits on the semicolon into two names.
		assertEquals(2, items.get(1).logos.length);
		assertFalse(items.get(1).showTile);
	}

	@Test
	public void versionJoinsItsDescriptionLines() {
		VersionHandler handler = new VersionHandler();
		// Each des element becomes one line, and the lines are joined with "\n".
		ParserFactory.parse("<r><update><update_ver>2.0</update_ver><update_url>http://a/b.apk</update_url><des>a</des><des>b</des></update></r>", handler);
		Version v = handler.getValue();
		assertEquals("2.0", v.ver);
		assertEquals("a\nb", v.des);
	}

	@Test
	public void brokenReplyIsRefusedAndResourcesAreThere() {
		// An unclosed document makes parse return false instead of throwing.
		assertFalse(ParserFactory.parse("<r><cols>", new SquareHandler()));
		assertFalse(ParserFactory.parse(null, new SquareHandler()));
		// Checks that the app's strings resolve under this configuration.
		assertEquals("广场", RuntimeEnvironment.getApplication().getString(R.string.bar_square_name));
	}
}
