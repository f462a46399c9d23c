/*
 * SAX handler that collects FriendRequest objects, one per request element, copying ids, name,
 * description, time and image URL from child elements. A new object is made on the request start
 * tag, then added to the list and dropped on its end tag; text outside a request is ignored.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.FriendRequest;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FriendRequestHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<FriendRequest> mList = new ArrayList<FriendRequest>();
	FriendRequest friendRequest;
	
	
	public List<FriendRequest> getValues() {
		// The returned list is the one being filled, so it is complete only after parsing ends.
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
		if (localName.equals("request")) {
			friendRequest = new FriendRequest();
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(friendRequest != null){
			if (localName.equals("request_id")) {
				// request_id, user_id and created_at are parsed as long, so non-numeric text
				// throws NumberFormatException and ends the parse.
				friendRequest.requestId = Long.parseLong(builder.toString());
			} else if(localName.equals("user_id")) {
				friendRequest.uid = Long.parseLong(builder.toString());
			} else if(localName.equals("screen_name")) {
				friendRequest.nickName = builder.toString();
			} else if(localName.equals("request_des")) {
				friendRequest.requestDes = builder.toString();
			} else if(localName.equals("created_at")) {
				friendRequest.timeAt =Long.parseLong(builder.toString());
			} else if(localName.equals("user_image")) {
				friendRequest.profile =builder.toString();
			} 			
			else if (localName.equals("request")) {
				mList.add(friendRequest);
				friendRequest = null;
			}			
		}		
	}
}
