/*
 * Builds a request URL from a base URL and query parameters kept in the order they were added, and
 * reads the app's access code and the device id.
 */
package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.SysaVikDevice;

/**
 * 送信先URLとクエリパラメータ。
 */
public class Reference {

	/** APIのURL（機能名を後ろに付けて使う） */
	public static final String API_URL = "http://" + Service.domain.getText() + "/";

	private String url = null;
	/**
	 * Each entry is a {key, value} pair; the same key may be added more than once.
	 */
	private List<String[]> parameters = new ArrayList<String[]>();

	/**
	 * クエリパラメータのみのコンストラクタ。
	 */
	public Reference() {
	}

	/**
	 * コンストラクタ。
	 * @param url URL。
	 */
	public Reference(String url) {
		this.url = url;
	}

	/**
	 * クエリパラメータを追加する（追加順を保つ）。
	 * @param key キー。
	 * @param value 値（エンコード済みのもの）。
	 */
	public final void addQueryParameter(String key, String value) {
		parameters.add(new String[] {key, value});
	}

	/**
	 * クエリ文字列を取得する。
	 * @return a=1&amp;b=2 形式の文字列。
	 */
	public final String getQueryString() {
		StringBuilder sb = new StringBuilder();
		for (String[] p : parameters) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Keys and values are joined as given, not encoded: ("a","1") then ("b","2") gives
			// "a=1&b=2".
			sb.append(p[0]).append("=").append(p[1]);
		}
		return sb.toString();
	}

	/**
	 * クエリ付きのURLを取得する。
	 * @return URL。
	 */
	public final String getUrl() {
		String query = getQueryString();
		return query.length() == 0 ? url : url + "?" + query;
	}

	/**
	 * メタデータのアクセスコードを取得する。
	 * @param context コンテキスト。
	 * @return アクセスコード。
	 */
	public static String getAccessCode(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// null when the app has no meta-data bundle, the key is absent, or the package is not
			// found.
			return ai.metaData == null ? null : ai.metaData.getString(MetaData.AccessCode.getText());
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * デバイス識別子を取得する。
	 * @param context コンテキスト。
	 * @return デバイス識別子。
	 */
	public static String getDeviceId(Context context) {
		return SysaVikDevice.getId(context);
	}
}
