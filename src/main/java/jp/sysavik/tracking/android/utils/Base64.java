package jp.sysavik.tracking.android.utils;

/**
 * Base64エンコードツール
 *
 */
public final class Base64 {
	private Base64() {

	}

	/**
	 * Base64でエンコード（改行なし）
	 *
	 * @param bytes バイト配列
	 * @return エンコードされた文字列
	 */
	public static String encode(byte[] bytes) {
		// NO_WRAP leaves out line breaks, so the result fits in one header or parameter.
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

}
