/*
 * Parses an XML stream into a dom4j Document with a new SAXReader on each call; unparsable input
 * gives null instead of an exception.
 */
package com.welmerex.psd.seer.common.utils;

import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * XML工具类
 */
public class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * 解析输入流为dom4j文档，解析失败返回null
	 */
	public static Document getDocumentFromStream(InputStream is) {
		try {
			return new SAXReader().read(is);
		} catch (DocumentException e) {
			return null;
		}
	}
}
