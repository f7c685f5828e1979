/*
 * After the inherited isOpen check passes for the referrer trigger, this opens the browser through
 * the parent class and stores OPEN_FLG as true in the preferences file named by the access code.
 */
package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 処女。
 */
public class ReceiverVirgin extends Virgin {

	/**
	 * ブラウザ起動。
	 * @param context コンテキスト。
	 */
	public final void openBrowser(Context context) {
		if (isOpen(context, Browser.refferer)) {
		    super.openBrowserVirgin(context);
			//ブラウザ起動済みフラグ
			SharedPreferences preferences
					= context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
		    preferences.edit().putBoolean(OPEN_FLG, true).commit();
		}
	}
}
