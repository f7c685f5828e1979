/*
 * Builds the app-level status that the tracker acts on from a server status response and stored
 * preferences. The browser status and packet status each come from a tag in the response, and a
 * missing packet status falls back to the value saved in preferences. The class is Serializable,
 * so instances can be passed between components as plain data.
 */
package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import jp.sysavik.tracking.android.code.BrowserStatus;
import jp.sysavik.tracking.android.code.PacketStatus;
import jp.sysavik.tracking.android.utils.XmlSupport;

/**
 * アドネットワークアプリ情報クラス
 */
public class Application implements Serializable {

	private static final long serialVersionUID = 1L;

	private BrowserStatus browserStatus = null;//ブラウザステータス
	private PacketStatus packetStatus = null;//パケットステータス

	/**
	 * ブラウザステータスを取得。
	 * 
	 * @return 取得したアプリステータス。
	 */
	public final BrowserStatus getBrowserStatus() {
	    return browserStatus;
	}

	/**
	 * ブラウザステータスを設定。
	 * 
	 * @param value 設定したいアプリステータス。
	 */
	public final void setBrowserStatus(BrowserStatus value) {
	    this.browserStatus = value;
	}

	/**
	 * ブラウザステータスを設定。
	 * 
	 * @param value アプリステータスの文字列。
	 */
	public final void setBrowserStatus(String value) {
		// A null or empty string leaves the current value unchanged. Any other string must match a
		// BrowserStatus constant exactly, or valueOf throws IllegalArgumentException.
		if (value != null && !value.equals("")) {
		    this.browserStatus = BrowserStatus.valueOf(value);
		}
	}

	/**
	 * パケットステータスを取得。
	 * 
	 * @return 取得したアプリステータス。
	 */
	public final PacketStatus getPacketStatus() {
	    return packetStatus;
	}

	/**
	 * パケットステータスを設定。
	 * 
	 * @param value 設定したいアプリステータス。
	 */
	public final void setPacketStatus(PacketStatus value) {
	    this.packetStatus = value;
	}

	/**
	 * パケットステータスを設定。
	 * 
	 * @param value アプリステータスの文字列。
	 */
	public final void setPacketStatus(String value) {
		// This follows the same rule as the browser setter: null or empty keeps the previous
		// value, and an unknown name throws.
		if (value != null && !value.equals("")) {
		    this.packetStatus = PacketStatus.valueOf(value);
		}
	}

	/**
	 * ステータスからアプリ情報を生成。
	 * @param context コンテキスト。
	 * @return アプリ情報。
	 */
	public static final Application generate(Context context) {
		try {
			SharedPreferences preferences =
					context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
			Rest rest = new Rest(context);
			// This performs a network request and returns null when the stored packet status is
			// stop, so the XML parsing below receives null in that case.
			String res = rest.getAppStatus();
			String bs = XmlSupport.parse(res, "browserStatus");
	    	// A missing tag gives a null browser status, which stays null on the returned object.
	    	BrowserStatus ba = bs == null ? null : BrowserStatus.valueOf(bs);
			String ps = XmlSupport.parse(res, Rest.PACKET_STATUS);
			PacketStatus pa = ps == null ? null : PacketStatus.valueOf(ps);
			// If the server sends no packet status, the last value saved under the same key is
			// used, and active is the default when nothing has been saved.
			if (pa == null) {
				pa = PacketStatus.valueOf(preferences.getString(Rest.PACKET_STATUS, PacketStatus.active.name()));
		    }

			Application app = new Application();
	        app.setBrowserStatus(ba);
	        app.setPacketStatus(pa);
			return app;
		} catch (Exception e) {
			// Every failure, including network errors and unknown enum names, is rethrown
			// unchecked, so callers must catch it.
			throw new RuntimeException(e);
		}
	}

}
