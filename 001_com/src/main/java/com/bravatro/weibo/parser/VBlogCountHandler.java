/*
 * Writes counter values from a SAX stream into a VBlog passed in by the caller, instead of
 * building new objects. Each closing favorites, trans, comment, playback or praise tag parses its
 * buffered text as an int into the matching counter. Other tags are ignored, and a null VBlog
 * makes every tag do nothing.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VBlog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBlogCountHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	VBlog vBlog;

	public VBlogCountHandler(VBlog vBlog) {
		this.vBlog = vBlog;
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,  Attributes attributes) throws SAXException {
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (vBlog == null)
			return;

		// Counter text must be a plain integer; empty text makes parseInt throw.
		if (localName.equals("favorites")) {
			vBlog.favorites = Integer.parseInt(builder.toString());
		} else if (localName.equals("trans")) {
			vBlog.reHands = Integer.parseInt(builder.toString());
		} else if (localName.equals("comment")) {
			vBlog.comments = Integer.parseInt(builder.toString());
		} else if (localName.equals("playback")) {
			vBlog.plays = Integer.parseInt(builder.toString());
		} else if (localName.equals("praise")) {
			vBlog.likes = Integer.parseInt(builder.toString());
		}
	}
}
