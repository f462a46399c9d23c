/*
 * Each element start clears the shared builder, so at an element's end the builder holds only the
 * text since the most recent start tag.
 */
package com.bravatro.weibo.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 收集所有名为elementName的元素的文本(去首尾空白),按文档顺序.
 */
public class StringArrayHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<String> mList = new ArrayList<String>(24);
	String mElement;

	public StringArrayHandler(String elementName) {
		mElement = elementName;
	}

	public List<String> getValue() {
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
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Matches on localName only, which a SAX parser reports as empty when namespace processing
		// is off.
		if (localName.equals(mElement)) {
			// An element with child elements yields only the text after its last child's start
			// tag: <key>a<x>b</x>c</key> gives "bc".
			mList.add(builder.toString().trim());
		}
	}
}
