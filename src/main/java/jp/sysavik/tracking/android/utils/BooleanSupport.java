package jp.sysavik.tracking.android.utils;

/**
 * 真偽値ツール
 *
 */
public final class BooleanSupport {
	/**
	 * Private constructor: this class only holds static helpers.
	 */
	private BooleanSupport() {

	}

	/**
	 * 真偽値をon/offの文字列に変換
	 *
	 * @param value 真偽値
	 * @return "on" または "off"
	 */
	public static String toStringOnOff(boolean value) {
		return value ? "on" : "off";
	}

}
