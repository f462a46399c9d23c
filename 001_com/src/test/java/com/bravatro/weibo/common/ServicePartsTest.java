/*
 * Checks three small helpers on a plain Application: the reply handlers that turn protocol XML
 * into lists, RandomAll's shuffled indices and Radix64's number-to-token writer.
 */
package com.bravatro.weibo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.bravatro.weibo.host.AppTestRunner;
import com.bravatro.weibo.model.Topic;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.StringArrayHandler;
import com.bravatro.weibo.parser.TopicHandler;

/** The small parts the service layer and the square rest on. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ServicePartsTest {

	@Test
	public void topicsAndKeysAreReadFromRepliesInTheProtocolShape() {
		// Trend and topic elements both become Topics, in document order: the trend is first
		// (cats), the topic second (id 9). value and des add no items, as the size of 2 shows.
		TopicHandler topics = new TopicHandler();
		assertTrue(ParserFactory.parse("<root><value>ok</value><des></des><trend><id>7</id><name>cats</name></trend>"
				+ "<topic><topic_id>9</topic_id><text>dogs</text></topic></root>", topics));
		List<Topic> list = topics.getValue();
		assertEquals(2, list.size());
		assertEquals(9, list.get(1).id);
		assertEquals("cats", list.get(0).name);

		// Only elements named key are collected, trimmed, so " a " gives "a"; the other element is
		// skipped.
		StringArrayHandler keys = new StringArrayHandler("key");
		assertTrue(ParserFactory.parse("<root><value>ok</value><key> a </key><other>x</other><key>b</key></root>", keys));
		assertEquals("[a, b]", keys.getValue().toString());
	}

	@Test
	public void randomAllVisitsEveryIndexBeforeRepeating() {
		// Each round of five calls yields five distinct indices, so every index 0..4 comes once
		// per round; a smaller bound afterwards still stays in range.
		RandomAll random = new RandomAll();
		for (int round = 0; round < 3; round++) {
			Set<Integer> seen = new HashSet<Integer>();
			for (int i = 0; i < 5; i++)
				assertTrue(seen.add(random.getNext(5)));
		}
		assertTrue(random.getNext(2) < 2);
	}

	@Test
	public void radix64WritesShortLinkTokens() {
		// Six bits per digit: 64 is "10", and 4095, twelve one bits, is "__", so '_' is digit 63.
		// -1 is written as 64 unsigned bits: ten digits of 63 and a top four-bit digit of 15, "F".
		Radix64 rdx = new Radix64();
		assertEquals("0", rdx.parse(0));
		assertEquals("10", rdx.parse(64));
		assertEquals("__", rdx.parse(4095));
		assertEquals("F__________", rdx.parse(-1));
	}
}
