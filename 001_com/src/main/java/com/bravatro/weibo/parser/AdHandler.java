/*
 * SAX handler that builds a list of AdItem objects, one per ad element, copying each child
 * element's text into the matching field. startElement opens a new item on ad and clears the text
 * buffer; endElement reads the buffer and, on the closing ad tag, appends the item and clears the
 * field.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.AdItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	AdItem adItem;
	List<AdItem> mList = new ArrayList<AdItem>();

	public List<AdItem> getValue() {
		// Returns the list being filled, which grows as parsing proceeds.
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
		if (localName.equals("ad")) {
			adItem = new AdItem();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Elements outside an open ad are skipped, since adItem is null there.
		if (adItem != null) {
			if (localName.equals("id")) {
				adItem.id = Integer.parseInt(builder.toString());
			} else if (localName.equals("title")) {
				adItem.title = builder.toString();
			} else if (localName.equals("des")) {
				adItem.des = builder.toString();
			} else if (localName.equals("logo_head")) {
				adItem.logoHeadUrl = builder.toString();
			} else if (localName.equals("logo_body")) {
				adItem.logoBodyUrl = builder.toString();
			} else if (localName.equals("logo_mini")) {
				adItem.logoMini = builder.toString();
			} else if (localName.equals("url")) {
				adItem.url = builder.toString();
			} else if (localName.equals("topic")) {
				adItem.topic = builder.toString();
			} else if (localName.equals("topic_id")) {
				adItem.topicID = builder.toString();
			} else if (localName.equals("banner_show")) {
				// An empty banner_show leaves bannerShow at its default instead of failing in
				// parseInt.
				if (builder.length() > 0) {
					adItem.bannerShow = Integer.parseInt(builder.toString());
				}
			} else if (localName.equals("ad")) {
				mList.add(adItem);
				adItem = null;
			}
		}
	}

}
