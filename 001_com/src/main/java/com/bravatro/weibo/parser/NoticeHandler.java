/*
 * Collects notice elements from a SAX event stream into a list of Notice objects. characters
 * accumulates text into builder, and startElement clears it at every opening tag. endElement reads
 * it as the text of the tag just closed and writes it to the field of the current notice that the
 * tag name selects. A notice is appended to mList only when its closing notice tag arrives, and
 * getValue returns that live list, so it should be read after parsing ends.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Notice;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NoticeHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	Notice notice;
	List<Notice> mList = new ArrayList<Notice>();


	public List<Notice> getValue() {
		return mList;
	}





	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Appends rather than assigns because the parser may deliver one text node in several
		// chunks.
		builder.append(ch, start, length);
	}
	

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equals("notice")) {
			notice = new Notice();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Tags outside a notice element, such as a wrapping root, are ignored; numeric tags below
		// need non-empty integer text or parsing throws.
		if (notice == null)
			return;

		if (localName.equals("type")){
			notice.type = Integer.parseInt(builder.toString());
		}
		else if (localName.equals("notice_id")){
			notice.noticeID = builder.toString();
		}
		else if (localName.equals("user_id")){
			notice.uid = Long.parseLong(builder.toString());
		}
		else if (localName.equals("request_id")){
			notice.requestID = Long.parseLong(builder.toString());
		}
		else if (localName.equals("screen_name")){
			notice.nickName = builder.toString();
		}
		else if (localName.equals("notice_des")){
			notice.des = builder.toString();
		}
		else if (localName.equals("user_image")){
			notice.profile = builder.toString();
		}
		else if (localName.equals("create_at")){
			notice.timeAt = Long.parseLong(builder.toString());
		}
		else if (localName.equals("url")){
			notice.url = builder.toString();
		}
		else if (localName.equals("topic")){
			notice.topic = builder.toString();
		}
		else if (localName.equals("notice")){
			mList.add(notice);
			notice = null;
		}
	}


}
