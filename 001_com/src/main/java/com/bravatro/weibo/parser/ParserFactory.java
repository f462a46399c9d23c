package com.bravatro.weibo.parser;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ParserFactory {
	/**
	 * Returns false for null input or for any exception while parsing. In that case the handler
	 * may already hold partial results.
	 */
	public static boolean parse(String buf, DefaultHandler handler) {
		if (buf == null)
			return false;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the handlers match tags by localName, which only a namespace-aware parser fills
			spf.setNamespaceAware(true);
			// do not resolve external entities; ignored where the parser lacks these features
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SAXParser parser = spf.newSAXParser();
			Reader reader = new StringReader(buf);
			InputSource source = new InputSource(reader);
			parser.parse(source, handler);
			// Only reached on success. A StringReader holds no outside resource, so skipping close
			// on failure loses nothing.
			reader.close();
			
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
