package com.bravatro.weibo.host;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * The host's part: Android's default SAX parser reports namespaces, so the app's handlers read
 * {@code localName}. The JDK's default does not; tests and the start select this factory with
 * -Djavax.xml.parsers.SAXParserFactory so that the JDK's parser behaves as Android's does.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
	private final Map<String, Boolean> mFeatures = new HashMap<String, Boolean>();

	public AndroidSaxParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		factory.setNamespaceAware(isNamespaceAware());
		for (Map.Entry<String, Boolean> e : mFeatures.entrySet())
			factory.setFeature(e.getKey(), e.getValue());
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) {
		mFeatures.put(name, value);
	}

	@Override
	public boolean getFeature(String name) {
		return Boolean.TRUE.equals(mFeatures.get(name));
	}
}
