/*
 * Reads update information from a SAX stream into a Version, which is created with an empty
 * description when an update element opens. Field tags before that are ignored, and a second
 * update element replaces the first. getValue returns null if no update element was seen.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Version;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 版本号
 * 
 */
public class VersionHandler extends DefaultHandler {

	Version mVersion;
	StringBuilder builder = new StringBuilder();

	public Version getValue() {
		return mVersion;
	}

	public VersionHandler() {
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("update")) {
			mVersion = new Version();
			mVersion.des = "";
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (mVersion == null)
			return;

		// ver and url keep only the last value seen, while des lines accumulate.
		if (localName.equals("update_ver")) {
			mVersion.ver = builder.toString();
		} else if (localName.equals("update_url")) {
			mVersion.url = builder.toString();
		} else if (localName.equals("des")) {
			// 多条说明按行拼接
			if (mVersion.des.length() == 0)
				mVersion.des += builder;
			else
				mVersion.des += '\n' + builder.toString();
		}
	}

}
