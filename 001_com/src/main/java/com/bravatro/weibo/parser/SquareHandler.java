/*
 * Builds SquareItem objects from the item elements of a SAX stream and returns them sorted. Text
 * is reset on each opening tag and read on the closing one. A cols value seen outside any item
 * sets the column count stamped onto each item closed after it, so it must come before the items
 * it should reach; items closed earlier keep the default of 3.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.SquareItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SquareHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	SquareItem item;
	List<SquareItem> mList = new ArrayList<SquareItem>();
	short cols = 3;

	public List<SquareItem> getValue() {
		// Sorts in place by SquareItem's natural order on every call, so the returned list is the
		// handler's own list.
		Collections.sort(mList);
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
		if (localName.equals("item")) {
			item = new SquareItem();
		}
		builder.setLength(0);

	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (item == null){
			if (localName.equals("cols")){
				cols = Short.parseShort(builder.toString());
				// Zero or negative column counts fall back to 3, and non-numeric text throws from
				// parseShort.
				if (cols < 1)
					cols = 3;
			}
			return;
		}
		
		if (localName.equals("type")) {
			item.type = builder.toString();
		}else if (localName.equals("param")){
			item.param = builder.toString();
		}else if (localName.equals("logo")){
			item.logos = builder.toString().split(";");
		}else if (localName.equals("title")){
			item.title = builder.toString();
		}else if (localName.equals("show")){
			item.showTile = !"0".equals(builder.toString());
		}else if (localName.equals("postion")){
			item.location = builder.toString();
			// The position text needs at least four comma-separated integers; only the first four
			// go into locationInt, while location keeps the raw string.
			String[] locs = item.location.split(",");
			for (int i=0; i<4;++i)
				item.locationInt[i] = Integer.parseInt(locs[i]);
		}else if (localName.equals("item")){
			item.cols = cols;
			this.mList.add(item);
			item = null;
		}
	}

}
