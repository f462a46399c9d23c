/*
 * SAX handler that collects Category items whose wrapping element name depends on the type given
 * to the constructor. Each item's id, icon and text children fill its fields, and on the closing
 * wrapper tag the type is stamped on and the item added to the list.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	Category category;
	List<Category> mList = new ArrayList<Category>();
	//分类类型 0-主页课程分类，1-网格分类，2显示积分排名
	short mType;
	String mItem;
	
	public CategoryHandler(short type) {
		mType = type;
		// 0 reads class elements, 1 reads category elements, and any other value reads rank
		// elements.
		if(mType == 0) mItem = "class";
		else if(mType == 1) mItem = "category";
		else mItem = "rank";
	}
	
	public List<Category> getValue() {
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
		if (localName.equals(mItem)) {
			category = new Category();
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(category != null){
			if (localName.equals("id")) {
				// parseInt takes the text as is, so an empty or non-numeric id throws
				// NumberFormatException.
				category.id = Integer.parseInt(builder.toString());
			}
			else if(localName.equals("icon")){
				category.iconUrl = builder.toString();
			} else if(localName.equals("text")){
				category.name = builder.toString();
			} else if (localName.equals(mItem)) {				
				category.type = mType;
				mList.add(category);
				category = null;
			}
		}		
	}
	
}
