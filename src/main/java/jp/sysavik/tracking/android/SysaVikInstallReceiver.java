/*
 * Receives the install broadcast that carries a referrer extra and saves that referrer in the
 * preferences file named by the access code, where Rest later adds it to the start track. When the
 * manifest meta-data holds a referrer value equal to the received one, ignoring case, it opens the
 * browser through ReceiverVirgin. Otherwise it only logs both values.
 */
package jp.sysavik.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.Logger;

/**
 * インストールに関するレシーバークラス。
 */
public class SysaVikInstallReceiver extends BroadcastReceiver {

	/**
	 * Preferences key shared with Rest.getReferrerMap and getReferrer.
	 */
	public static final String REFERRER = "Referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.setup(context);
		String referrer = intent.getExtras().getString("referrer");
		Logger.verbose("referrer", referrer);
		// A null or empty referrer stores nothing and does nothing else.
		if (referrer != null && referrer.length() > 0) {
			try {
				//SharedPreferencesに記憶
				SharedPreferences preferences =
						context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_APPEND);
				// The referrer is committed before the meta-data lookup, so it stays saved even if
				// that lookup fails.
				preferences.edit().putString(REFERRER, referrer).commit();

				//自動クリック
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
			    String str = ai.metaData == null ? null : ai.metaData.getString(MetaData.referrer.getText());
			    if (str == null || str.length() == 0) {
			    	Logger.info(MetaData.referrer.name(), "null");
			    } else {
			    	// Only a case-insensitive match with the manifest value opens the browser.
			    	if (str.equalsIgnoreCase(referrer)) {
						ReceiverVirgin virgin = new ReceiverVirgin();
						virgin.openBrowser(context);
			    	} else {
						Logger.info(MetaData.referrer.name(), str);
						Logger.info("referrer", referrer);
			    	}
			    }
			} catch (PackageManager.NameNotFoundException e) {
				// Lookup failure is printed and ignored.
				e.printStackTrace();
			}
		}
	}

	/**
	 * リファラーを取得。
	 * @param context コンテキスト
	 * @return リファラー。
	 */
	public static String getReferrer(Context context) {
		SharedPreferences preferences =
				context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_APPEND);
		// Returns null when no referrer has been stored, whereas Rest reads the same key with an
		// empty default.
		return preferences.getString(SysaVikInstallReceiver.REFERRER, null);
	}
}
