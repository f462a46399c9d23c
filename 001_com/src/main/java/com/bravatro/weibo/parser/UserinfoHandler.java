/*
 * Parses one user's account settings from a SAX stream in two stages. While parsing, the text of
 * each verify element's children fills a VerifyPlatform, which is appended to lsVerifyPlatform
 * when verify closes. Every other non-empty element's text is stored in map under its tag name,
 * and a later tag with the same name overwrites an earlier one. getUserinfo then converts the map
 * into accountInfo and userinfo fields and links them, so call it only after parsing ends.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Userinfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * 用户信息(账号设置)
 */

public class UserinfoHandler extends DefaultHandler {
	public UserinfoHandler() {
		// Stays null until the first verify element closes, so an account without verify entries
		// hands null to accountInfo.
		lsVerifyPlatform = null;
	}

	StringBuilder builder = new StringBuilder();
	List<AccountInfo.VerifyPlatform> lsVerifyPlatform;
	AccountInfo.VerifyPlatform verifyPlatform;

	/**
	 * Each call reruns parseValue over the map, so a second call parses the same values into the
	 * same objects again.
	 */
	public Userinfo getUserinfo() {
		parseValue();
		userinfo.uId = accountInfo.uid;
		accountInfo.lsVerifyPlatform = lsVerifyPlatform;
		userinfo.accountInfo = accountInfo;
		return userinfo;
	}

	Userinfo userinfo;
	AccountInfo accountInfo;
	Map<String, String> map = new HashMap<String, String>();
	{
		userinfo = new Userinfo();
		accountInfo = new AccountInfo();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Only the outer verify opens a platform; a verify tag met while one is in progress does
		// not replace it.
		if (verifyPlatform == null && localName.equals("verify")) {
			verifyPlatform = new AccountInfo.VerifyPlatform();
		}

		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (verifyPlatform != null) {
			if (localName.equals("verify_pid")) {
				verifyPlatform.accountId = builder.length() > 0 ? Integer
						.parseInt(builder.toString()) : 0;
			} else if (localName.equals("verify_name")) {
				verifyPlatform.name = builder.toString();
			} else if (localName.equals("verify_des")) {
				verifyPlatform.verifyDes = builder.toString();
			} else if (localName.equals("verify")) {
				if (lsVerifyPlatform == null)
					lsVerifyPlatform = new LinkedList<AccountInfo.VerifyPlatform>();
				lsVerifyPlatform.add(verifyPlatform);
				verifyPlatform = null;
			}
		} else if (builder.length() > 0) {
			map.put(localName, builder.toString());
		}
	}

	private void parseValue() {
		String uid = map.get("user_id");
		if (uid != null)
			accountInfo.uid = Long.parseLong(uid);
		accountInfo.nickName = map.get("screen_name");
		String strDay = map.get("birthday");
		if (strDay != null) {
			accountInfo.birthDay = strDay;
			// doBirthDay runs only when a birthday tag was present, and only after birthDay is
			// set.
			accountInfo.doBirthDay();
		}
		String sex = map.get("sex");
		if (sex != null)
			accountInfo.sex = Integer.parseInt(sex);

		accountInfo.province = map.get("province");
		accountInfo.city = map.get("city");
		accountInfo.content = map.get("content");
		accountInfo.corp = map.get("crop");
		accountInfo.school = map.get("school");
		accountInfo.tag = map.get("tag");
		accountInfo.bindedPhone = map.get("phone_number");
		String verifyType = map.get("verified_type");
		if (verifyType != null)
			accountInfo.verifyType = Integer.parseInt(verifyType);
		// verified_type values above 200 are reset to 0; for example, 220 becomes 0 while 200
		// stays.
		if (accountInfo.verifyType > 200)
			accountInfo.verifyType = 0;
		accountInfo.verifyDes = map.get("verified_des");
		accountInfo.profile = map.get("user_image");

		String videoCount = map.get("video_count");
		if (videoCount != null)
			userinfo.blogs = Integer.parseInt(videoCount);

		String friends = map.get("friend_count");
		if (friends != null)
			userinfo.friends = Integer.parseInt(friends);

		String attentions = map.get("fellow_count");
		if (attentions != null)
			userinfo.attentions = Integer.parseInt(attentions);

		String fans = map.get("fans_count");
		if (fans != null)
			userinfo.fans = Integer.parseInt(fans);

		String relation = map.get("relation");
		if (relation != null)
			userinfo.relation = Integer.parseInt(relation);
	}

}
