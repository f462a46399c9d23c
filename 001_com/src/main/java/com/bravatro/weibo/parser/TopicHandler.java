/*
 * Opens a Topic at the first trend or topic start tag, fills it from child id/topic_id and
 * name/text ends, and appends it to mList when the matching end tag closes it. A trend or topic
 * nested inside an open one starts nothing new, and its end tag already appends and closes the
 * outer Topic.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Topic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 话题列表: trend(或topic)项,子元素id(或topic_id)与name(或text).
 */
public class TopicHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	Topic topic;
	List<Topic> mList = new ArrayList<Topic>();

	public List<Topic> getValue() {
		return mList;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// A start tag while a Topic is open does not replace it.
		if (topic == null && (localName.equals("trend") || localName.equals("topic"))) {
			topic = new Topic();
		}
		// Cleared at every start tag, so each end tag sees only text from its own element, or the
		// text after its last child's start.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Ends outside an open Topic are ignored.
		if (topic != null) {
			if (localName.equals("id") || localName.equals("topic_id")) {
				// A non-numeric or empty id throws NumberFormatException, which is not a
				// SAXException.
				topic.id = Integer.parseInt(builder.toString().trim());
			} else if (localName.equals("name") || localName.equals("text")) {
				// Kept untrimmed, unlike id.
				topic.name = builder.toString();
			} else if (localName.equals("trend") || localName.equals("topic")) {
				mList.add(topic);
				topic = null;
			}
		}
	}
}
