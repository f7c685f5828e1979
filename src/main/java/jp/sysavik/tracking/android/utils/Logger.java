package jp.sysavik.tracking.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import jp.sysavik.tracking.android.code.MetaData;

/**
 * ログ出力ツール
 *
 */
public final class Logger {
	/**
	 * ログ出力いなかいフラグ
	 */
	private static boolean isEnable = false;

	private Logger() {

	}

	/**
	 * setup
	 *
	 * @param context
	 *            context
	 */
	public static void setup(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			isEnable = appInfo.metaData != null && appInfo.metaData.getBoolean(MetaData.Log.getText());
		} catch (PackageManager.NameNotFoundException e) {
			isEnable = false;
		}
	}

	/**
	 * Log Vレベル
	 *
	 * @param tag
	 *            タグ
	 * @param msg
	 *            メッセージ
	 */
	public static void verbose(String tag, String msg) {
		if (isEnable) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	/**
	 * Log Dレベル
	 *
	 * @param tag
	 *            タグ
	 * @param msg
	 *            メッセージ
	 */
	public static void debug(String tag, String msg) {
		if (isEnable) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	/**
	 * Log Iレベル
	 *
	 * @param tag
	 *            タグ
	 * @param msg
	 *            メッセージ
	 */
	public static void info(String tag, String msg) {
		if (isEnable) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	/**
	 * Log Wレベル
	 *
	 * @param tag
	 *            タグ
	 * @param msg
	 *            メッセージ
	 */
	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	/**
	 * Log Eレベル
	 *
	 * @param tag
	 *            タグ
	 * @param msg
	 *            メッセージ
	 * @param e
	 *            例外
	 */
	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
	}

}
