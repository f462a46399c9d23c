/*
 * SAX handler that builds a list of Letter objects from message elements, filling ids, text,
 * count, direction, time, sender details and video links from child elements by tag name. Each
 * message is added on its closing tag, after which the field is cleared.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Letter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LetterHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();	
	List<Letter> mList = new ArrayList<Letter>();
	Letter letter;
	
	
	public List<Letter> getValue() {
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
		if (localName.equals("message")) {
			letter = new Letter();
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(letter != null){			
			if (localName.equals("message_id")) {
				letter.id = Long.parseLong(builder.toString());
			} else if(localName.equals("user_id")) {
				letter.uid = Long.parseLong(builder.toString());
			} else if(localName.equals("text")){
				letter.txt = builder.toString();
			}
			else if(localName.equals("count")){
				letter.count = Integer.parseInt(builder.toString());	
			}
			else if(localName.equals("message_type")){
				// message_type is stored as direction without a range check.
				letter.direction = Integer.parseInt(builder.toString());
			}
			else if(localName.equals("create_at")){
				// The tag read here is create_at, not created_at as in the other handlers.
				letter.timeAt = Long.parseLong(builder.toString());
			}
			else if(localName.equals("user_image")){
				letter.profile = builder.toString();
			}
			else if(localName.equals("screen_name")){
				letter.nickName = builder.toString();
			}
			else if(localName.equals("splash")){
				// Keeps only the text before the first semicolon, e.g. "a.jpg;b.jpg" gives
				// "a.jpg"; with no semicolon, or one at position 0, vprofile is left unset.
				if(builder.length() > 0){
					int index = builder.indexOf(";");
					if(index > 0) letter.vprofile = builder.substring(0, index);
				}
			}
			else if(localName.equals("videoblog_url")){
				letter.videoUrl = builder.toString();
			}
			else if(localName.equals("message")){
				mList.add(letter);
				letter = null;
			}
		}		
	}
}
