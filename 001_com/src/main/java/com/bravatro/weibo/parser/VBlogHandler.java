/*
 * Builds a list of VBlog objects from the video elements of a SAX stream, each of which may carry
 * one nested video_source describing a source video. blog is the video being built, and blogCur is
 * the object that field tags write to. blogCur points at blog, moves to blog.blogSrc between the
 * video_source tags, and returns to blog after them. A video is appended to mList when its closing
 * tag arrives, and getValues returns that live list.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * videos statuses 
 */

public class VBlogHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();

	VBlog blog;
	VBlog blogCur;
	List<VBlog> mList;

	public VBlogHandler() {
		mList = new ArrayList<VBlog>(24);
	}

	public List<VBlog> getValues() {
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
		if (localName.equals("video")) {
			blog = new VBlog();
			blogCur = blog;
		} else if (localName.equals("video_source")) {
			// Expects to sit inside a video element, since it attaches to blog; a second
			// video_source in the same video replaces the first.
			blog.blogSrc = new VBlog();
			blogCur = blog.blogSrc;
		}

		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		// Tags before the first video, or between videos, are ignored.
		if (blogCur ==null)
			return;
		
		if (localName.equals("user_id")) {
			// Empty user_id or verified_type text becomes -1 rather than failing, and empty
			// rotation becomes 0; the other numeric tags need non-empty integer text.
			blogCur.uid = builder.length() > 0 ? Long.parseLong(builder
					.toString()) : -1;
		} else if (localName.equals("screen_name")) {
			blogCur.nickName = builder.toString();
		} else if (localName.equals("user_image")) {
			blogCur.profile = builder.toString();
		} else if (localName.equals("verified_type")) {
			blogCur.verifyType = builder.length() > 0 ? Integer
					.parseInt(builder.toString()) : -1;
		} else if (localName.equals("videoblog_id")) {
			blogCur.vId = Long.parseLong(builder.toString());
		} else if (localName.equals("videoblog_url")) {
			blogCur.videoUrl = builder.toString();
		} else if (localName.equals("content")) {
			blogCur.des = builder.toString();
		} else if (localName.equals("content")) {
			blogCur.des = builder.toString();
		} else if (localName.equals("visibility")) {
			blogCur.visibility = Integer.parseInt(builder.toString());
		} else if (localName.equals("audit")) {
			blogCur.audit = Integer.parseInt(builder.toString());
		} else if (localName.equals("client_type")) {
			// A non-integer client_type is skipped, leaving clientType unchanged.
			if (Helper.isInteger(builder.toString()))
				blogCur.clientType = Integer.parseInt(builder.toString());
		}
		else if (localName.equals("client_des")) {
			blogCur.clientDes = builder.toString();
		} else if (localName.equals("created_at")) {
			blogCur.timeAt = Long.parseLong(builder.toString());
		} else if (localName.equals("videoblog_len")) {
			blogCur.duration = Integer.parseInt(builder.toString());
		} else if (localName.equals("splash")) {
			blogCur.vProfile = builder.toString();
		} else if (localName.equals("favorites")) {
			blogCur.favorites = Integer.parseInt(builder.toString());
		} else if (localName.equals("comment")) {
			blogCur.comments = Integer.parseInt(builder.toString());
		} else if (localName.equals("trans")) {
			blogCur.reHands = Integer.parseInt(builder.toString());
		} else if (localName.equals("playback")) {
			blogCur.plays = Integer.parseInt(builder.toString());
		} else if (localName.equals("rotation")) {
			blogCur.rotate = builder.length() > 0 ? Integer.parseInt(builder
					.toString()) : 0;
		} else if (localName.equals("praise")) {
			blogCur.likes = Integer.parseInt(builder.toString());
		} else if (localName.equals("lbs_text")) {
			blogCur.lbs = builder.toString();
		} else if (localName.equals("video_source")) {
			// Field tags after the source block again write to the outer video.
			blogCur = blog;
		} else if (localName.equals("video")) {
			mList.add(blog);
			// Clearing both references makes stray tags before the next video do nothing.
			blogCur = blog = null;
		}
	}

}
