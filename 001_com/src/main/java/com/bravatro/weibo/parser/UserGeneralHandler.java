/*
 * Turns each user element of a SAX stream into a UserGeneral and collects them in mList in
 * document order. Text is buffered between an opening tag and its closing tag. On close, the tag
 * name picks the field to set on the user currently open, and the closing user tag appends that
 * user. clear resets the buffer, the open user and the list, so one handler can be reused for
 * another parse.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.UserGeneral;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * user基本属性
 * 
 */
public class UserGeneralHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	UserGeneral userGeneral;
	List<UserGeneral> mList = new ArrayList<UserGeneral>(24);
	
	/**
	 * Returns the live list, not a copy, so a later clear also empties the list callers hold.
	 */
	public List<UserGeneral> getValues(){return mList;}

	public UserGeneralHandler() {}
	public void clear(){
		userGeneral = null;
		builder.setLength(0);
		mList.clear();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("user")) {
			userGeneral = new UserGeneral();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		// Empty elements leave their field at its default, which also keeps parseInt from seeing
		// empty text. A user element with no content at all, such as an empty self-closed tag, is
		// therefore never added to mList.
		if (userGeneral == null || builder.length()==0)
			return;

		if (localName.equals("user_id")) {
			userGeneral.uid = Long.parseLong(builder.toString());
		}else if (localName.equals("screen_name")){
			userGeneral.nickName = builder.toString();
		}else if (localName.equals("sex")){
			userGeneral.sex = Integer.parseInt(builder.toString());
		}else if (localName.equals("user_image")){
			userGeneral.profile = builder.toString();
		}else if (localName.equals("user_des")){
			userGeneral.des = builder.toString();
		}else if (localName.equals("relation")){
			userGeneral.relation = Integer.parseInt(builder.toString());
		}else if (localName.equals("verified_type")){
			userGeneral.verifyType = Integer.parseInt(builder.toString());
		}else if (localName.equals("video_count")){
			userGeneral.video_count = Integer.parseInt(builder.toString());
		}else  if (localName.equals("friend_count")) {
			userGeneral.friend_count = Integer.parseInt(builder.toString());
		}else if (localName.equals("fellow_count")){
			userGeneral.attention_count = Integer.parseInt(builder.toString());
		}else if (localName.equals("fans_count")){
			userGeneral.fans_count = Integer.parseInt(builder.toString());
		}else if (localName.equals("user")){
			mList.add(userGeneral);
			userGeneral = null;
		}
	}

}
