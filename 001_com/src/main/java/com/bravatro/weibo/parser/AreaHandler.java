/*
 * SAX handler that turns a province list into string pairs: the province's first attribute, and
 * its cities joined with semicolons. City texts accumulate in sBuilderCitys until the province
 * closes, then the pair is stored and the builder reset.
 */
package com.bravatro.weibo.parser;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//区域解析
public class AreaHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<String[]> mList = new LinkedList<String[]>();
	String[] values;
	StringBuilder sBuilderCitys = new StringBuilder();
	
	public List<String[]> getValues() {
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
		if (localName.equals("province")) {
			values = new String[2];	
			// Takes the first attribute by position, not by name.
			values[0] = attributes.getValue(0);
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(values != null){
			if (localName.equals("city")) {
				sBuilderCitys.append(builder.toString()).append(";");
			} else if (localName.equals("province")) {
				// Drops the trailing semicolon, e.g. "A;B;" becomes "A;B"; a province with no
				// cities gets an empty string.
				if(sBuilderCitys.length() > 0) sBuilderCitys.setLength(sBuilderCitys.length() - 1);
				values[1] = sBuilderCitys.toString();
				mList.add(values);
				sBuilderCitys.setLength(0);
				values = null;
			}			
		}
	}
}
