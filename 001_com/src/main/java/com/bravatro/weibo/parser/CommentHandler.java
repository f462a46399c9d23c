/*
 * SAX handler that builds a list of Comment objects from comment elements, copying each known
 * child's text into a field by tag name. The text buffer is cleared at each start tag, so at an
 * end tag it holds the text that followed the most recent start tag.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentHandler extends DefaultHandler {
	Comment mComment;
	StringBuilder builder = new StringBuilder();
	List<Comment> mList = new ArrayList<Comment>(24);
	
	
	public List<Comment> getList() {
		// Returns the list the handler appends to.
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
		if (localName.equals("comment") ) {
			mComment = new Comment();
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(mComment != null){			
			if (localName.equals("blog_id")) {
				// Ids and times are parsed as long, comment_id and type as int; text with spaces
				// or empty text throws NumberFormatException.
				mComment.vid = Long.parseLong(builder.toString());
			} else if(localName.equals("user_id")) {
				mComment.uid = Long.parseLong(builder.toString());
			} else if(localName.equals("screen_name")) {
				mComment.nickName = builder.toString();
			} else if(localName.equals("user_image")) {
				mComment.profile = builder.toString();
			}else if(localName.equals("created_at")){
				mComment.timeAt = Long.parseLong(builder.toString());
			}else if(localName.equals("comment_id")){
				mComment.commentId = Integer.parseInt(builder.toString());
			}else if(localName.equals("text")){
				mComment.txt = builder.toString();
			}
			else if(localName.equals("type")){
				// type goes into typeTo as a plain int with no range check.
				mComment.typeTo = Integer.parseInt(builder.toString());
			} else if(localName.equals("source_text")){
				mComment.srcTxt = builder.toString();
			}
			else if(localName.equals("comment")){
				mList.add(mComment);
			}
		}		
	}
}
