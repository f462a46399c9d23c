/*
 * Fills a single UPrivate, created in the constructor, from the privacy-setting elements of a SAX
 * stream. Each closing showFriend, lockBlogComment or lockMessage tag converts its text with
 * UPrivate.getScope into the matching scope field. Other tags are ignored, and no enclosing
 * element is required.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.UPrivate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * 隐私设定
 */

public class UPrivateHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	UPrivate uPrivate;

	/**
	 * Returns the same object on every call, holding whatever settings have been parsed so far.
	 */
	public UPrivate getUPrivate() {
		return uPrivate;
	}

	public UPrivateHandler() {
		uPrivate = new UPrivate();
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

		if (localName.equals("showFriend")) {
			uPrivate.friendScope = uPrivate.getScope(builder.toString());
		} else if (localName.equals("lockBlogComment")) {
			uPrivate.commentScope = uPrivate.getScope(builder.toString());
		} else if (localName.equals("lockMessage")) {
			uPrivate.msgScope = uPrivate.getScope(builder.toString());
		}
	}

}
