/*
 * SAX handler that fills one AccountInfo from a user XML response, mapping each child element's
 * text to a field by tag name. characters collects text into a buffer that startElement and
 * endElement clear, so each value is the text of one leaf element. The profile is returned only
 * after endDocument has run, so getUserProfile gives a result only once parsing has finished.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.AccountInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AccountInfoHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	AccountInfo userProfile;
	/**
	 * ok is set at end of document; bStart turns true at the first user element and stays true, so
	 * later user elements do not create a new profile.
	 */
	boolean ok,bStart;
	
	public AccountInfo getUserProfile() {
		// Gives null if parsing did not reach endDocument or no user element appeared.
		return ok && userProfile != null ? userProfile : null;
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
		if(!bStart && localName.equals("user")){
			bStart = true;
			userProfile = new AccountInfo();
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		ok = true;
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// The buffer is cleared at start and end tags, so a value holds only the text since the
		// element's start tag.
		if(bStart){
			if(localName.equals("user_id")){
				// Numeric fields parse the raw text, so whitespace or an empty value throws
				// NumberFormatException and stops the parse.
				userProfile.uid = Long.parseLong(builder.toString());
			} else 	if(localName.equals("screen_name")){
				userProfile.nickName = builder.toString();
			}
			else 	if(localName.equals("birthday")){
				userProfile.birthDay = builder.toString().trim();
				userProfile.doBirthDay();
			} 
			else 	if(localName.equals("sex")){
				userProfile.sex = Integer.parseInt(builder.toString());
			}
			else 	if(localName.equals("province")){
				userProfile.province = builder.toString();
			}
			else if(localName.equals("city")){
				userProfile.city = builder.toString();
			}
			else 	if(localName.equals("province2")){
				userProfile.province2 = builder.toString();
			}
			else if(localName.equals("city2")){
				userProfile.city2 = builder.toString();
			}
			else if(localName.equals("content")){
				userProfile.content = builder.toString();
			}
			else 	if(localName.equals("crop")){
				userProfile.corp = builder.toString();
			}
			else 	if(localName.equals("school")){
				userProfile.school = builder.toString();
			}
			else 	if(localName.equals("tag")){
				userProfile.tag = builder.toString();
			} else if(localName.equals("phone_number")){
				userProfile.bindedPhone = builder.toString();
			}			
			else if(localName.equals("user_image")){
				userProfile.profile = builder.toString();
			}
		}
		builder.setLength(0);
	}
}
