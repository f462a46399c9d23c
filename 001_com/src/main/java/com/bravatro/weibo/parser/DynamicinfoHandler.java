/*
 * SAX handler that reads unread-notice counts into a DynamicInfo. When the unread element starts
 * it creates the object and reads the check mask from Prefers under the key Checks, defaulting to
 * CHECK_DEFAULT. endElement then stores each count in its NOTICE_ slot of counts only if the
 * matching CHECK_OPTION_ bit is set in that mask.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.DynamicInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DynamicinfoHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	DynamicInfo dynamicInfo;
	/**
	 * Bit mask read once per unread element; a count whose bit is clear is not written.
	 */
	int checkOptions;		
	
	
	public DynamicInfo getValue() {
		// Null if no unread element was seen.
		return dynamicInfo;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);		
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("unread")) {
			// A second unread element would replace the object and read the mask again.
			dynamicInfo = new DynamicInfo();
			/**检查哪些数据*/				
			checkOptions = Prefers.getPrefers().getValue("Checks", DynamicInfo.CHECK_DEFAULT);
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// each count is only taken when its bit is set in checkOptions
		if(dynamicInfo != null){
			// For example, a mask with only the comment bit set stores comment_me_count and leaves
			// the other five counts untouched.
			if (localName.equals("comment_me_count")) {
				if((checkOptions & DynamicInfo.CHECK_OPTION_COMMENT) != 0)				
					dynamicInfo.counts[DynamicInfo.NOTICE_COMMENT] = Integer.parseInt(builder.toString());
			} else if(localName.equals("message_to_me_count")) {
				if((checkOptions & DynamicInfo.CHECK_OPTION_LETTER) != 0)
					dynamicInfo.counts[DynamicInfo.NOTICE_LETTER] = Integer.parseInt(builder.toString());
			} else if(localName.equals("following_count")) {
				if((checkOptions & DynamicInfo.CHECK_OPTION_FOLLOWER) != 0)
					dynamicInfo.counts[DynamicInfo.NOTICE_FOLLOWER] = Integer.parseInt(builder.toString());
			}else if(localName.equals("follow_new_blog")){
				if((checkOptions & DynamicInfo.CHECK_OPTION_BLOG) != 0)
					dynamicInfo.counts[DynamicInfo.NOTICE_BLOG] = Integer.parseInt(builder.toString());
			}else if(localName.equals("transmit_my_blog_count")){
				if((checkOptions & DynamicInfo.CHECK_OPTION_REHAND) != 0)
					dynamicInfo.counts[DynamicInfo.NOTICE_REHAND_ED] = Integer.parseInt(builder.toString());
			}
			else if(localName.equals("notice_count")){
				if((checkOptions & DynamicInfo.CHECK_OPTION_NOTIFY) != 0)
					dynamicInfo.counts[DynamicInfo.NOTICE_NOTIFY] = Integer.parseInt(builder.toString());
			}
		}		
	}
}
