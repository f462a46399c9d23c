/*
 * SAX handler that turns favorite elements into VBlog entries, filling fields from child elements
 * by tag name. On the closing favorite tag the entry is added and the field cleared, so the next
 * favorite starts a fresh VBlog.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**收藏微博解析 */
public class FavoriteHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	VBlog blog;
	List<VBlog> mList = new ArrayList<VBlog>(24);
	
	
	public List<VBlog> getFavorites() {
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
		// The null check means a favorite start tag inside an open entry keeps the current VBlog
		// rather than replacing it.
		if (blog == null && localName.equals("favorite")) {
			blog = new VBlog();
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(blog != null){
			if (localName.equals("user_id")) {
				// uid and nickName are not declared in VBlog itself, so they are inherited from
				// its base class.
				blog.uid = Long.parseLong(builder.toString());
			} else if(localName.equals("screen_name")) {
				blog.nickName = builder.toString();
			} else if(localName.equals("videoblog_id")) {
				blog.vId = Long.parseLong(builder.toString());
			} else if(localName.equals("content")) {
				blog.des = builder.toString();
			}else if(localName.equals("created_at")){
				blog.timeAt= Long.parseLong(builder.toString());
			}else if(localName.equals("visibility")){
				blog.visibility = Integer.parseInt(builder.toString());
			}else if(localName.equals("client_type")){
				blog.clientType = Integer.parseInt(builder.toString());
			}else if(localName.equals("favorites")){
				blog.favorites = Integer.parseInt(builder.toString());
			}
			else if(localName.equals("trans")){
				blog.reHands = Integer.parseInt(builder.toString());
			}
			else if(localName.equals("comment")){
				blog.comments = Integer.parseInt(builder.toString());
			} 
			else if(localName.equals("favorite")){
				mList.add(blog);
				blog = null;
			}
		}		
	}
}
