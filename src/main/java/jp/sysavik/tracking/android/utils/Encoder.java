/*
 * URL-encodes text as UTF-8 and maps null to an empty string: "a b&c" becomes "a+b%26c".
 */
package jp.sysavik.tracking.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLエンコードツール
 *
 */
public final class Encoder {
	private Encoder() {

	}

	/**
	 * UTF-8でURLエンコード
	 *
	 * @param str 文字列
	 * @return エンコードされた文字列（nullの場合は空文字）
	 */
	public static String encode(String str) {
		if (str == null) {
			return "";
		}
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform supports, so this is not expected.
			throw new RuntimeException(e);
		}
	}

}
