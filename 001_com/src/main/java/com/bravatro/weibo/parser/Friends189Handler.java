/*
 * SAX handler that gathers contacts as two-element arrays, with the phone at index 0 and the name
 * at index 1, one array per tianyi_friend element.
 */
package com.bravatro.weibo.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Friends189Handler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<String[]> mList = new ArrayList<String[]>(24);
	String[] valueArr;
	
	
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
		if (localName.equals("tianyi_friend")) {
			valueArr = new String[2];
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(valueArr != null){
			if (localName.equals("phone")) {
				// Only the phone is trimmed; a missing phone or name leaves that slot null.
				valueArr[0] = builder.toString().trim();
			} else if(localName.equals("name")) {
				valueArr[1] = builder.toString();
			} 
			else if (localName.equals("tianyi_friend")) {
				// The array is stored on the closing tag and the field cleared, so stray phone or
				// name tags outside an entry are ignored.
				mList.add(valueArr);
				valueArr = null;
			}
		}		
	}
}
