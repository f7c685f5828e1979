/*
 * Parses an XML string and returns the text of the first element with the given tag name, or null.
 */
package jp.sysavik.tracking.android.utils;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * XML解析ツール
 *
 */
public final class XmlSupport {
	private XmlSupport() {

	}

	/**
	 * 指定したタグの最初の要素のテキストを取得
	 *
	 * @param xml XML文字列
	 * @param tag タグ名
	 * @return テキスト（XMLがnull・不正、またはタグが無い場合はnull）
	 */
	public static String parse(String xml, String tag) {
		if (xml == null) {
			return null;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
			NodeList list = doc.getElementsByTagName(tag);
			if (list.getLength() == 0) {
				return null;
			}
			// getTextContent joins the text of all descendants of the element.
			return list.item(0).getTextContent();
		} catch (Exception e) {
			// A parse or encoding failure also yields null.
			return null;
		}
	}

}
