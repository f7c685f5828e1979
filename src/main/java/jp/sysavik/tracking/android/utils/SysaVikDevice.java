/*
 * Resolves a device identifier for the running app, choosing its source from the app's manifest
 * metadata. getId(context) reads the configured kind through getDeviceIdType, then getId(context,
 * type) dispatches to a reader for the IMEI, a stored UUID, the Android ID or the Wi-Fi MAC
 * address. Each reader calls isHash, which also reads manifest metadata. When it returns true, the
 * reader returns the Crypto MD5 hex digest instead of the raw value. A missing or unrecognised
 * setting falls back to the IMEI path.
 */
package jp.sysavik.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import jp.sysavik.tracking.android.Reference;
import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.MetaData;

/**
 * デバイスツール
 *
 */
public final class SysaVikDevice {

	private SysaVikDevice() {
	}

	/** デバイス識別子種類 */
	public enum DeviceId {
		/** All */
		all("All"),
		/** IMEI */
		imei("IMEI"),
		/** UUID */
		uuid("UUID"),
		/** AndroidID */
		androidId("AndroidID"),
		/** MacAddress */
		macAddress("MacAddress");

		/** テキスト */
		private String text = null;

		/**
		 * コンストラクタ
		 *
		 * @param text
		 *            テキスト
		 */
		private DeviceId(String text) {
			this.text = text;
		}

		/**
		 * テキストを取得する
		 *
		 * @return テキスト
		 */
		public String getText() {
			return text;
		}

	};

	/**
	 * デバイス識別子を取得する
	 *
	 * @param context
	 *            context
	 * @return デバイス識別子
	 */
	public static String getId(Context context) {
		DeviceId type = getDeviceIdType(context);
		return getId(context, type);
	}

	/**
	 * デバイス識別子を取得する
	 *
	 * @param context
	 *            context
	 * @param type
	 *            デバイス識別子種類
	 * @return デバイス識別子
	 */
	public static String getId(Context context, DeviceId type) {
		// Both all and imei go to getImei, and any other value, including null, reaches the IMEI
		// fallback at the end.
		if (DeviceId.imei.equals(type)) {
			return getImei(context);
		} else if (DeviceId.all.equals(type)) {
			return getImei(context);
		} else if (DeviceId.uuid.equals(type)) {
			return getUuid(context);
		} else if (DeviceId.androidId.equals(type)) {
			return getAndroidId(context);
		} else if (DeviceId.macAddress.equals(type)) {
			return getMacAddress(context);
		}
		return getImei(context);
	}

	/**
	 * IMEIを取得する
	 *
	 * @param context
	 *            context
	 * @return IMEI
	 */
	private static String getImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager != null ? telephonyManager.getDeviceId() : null;
		// A missing, empty, "0" or all-zero IMEI becomes fifteen zeros. Every device without a
		// readable IMEI therefore reports the same value, and the same digest when hashing is on.
		if (imei == null || imei.length() == 0 || imei.equals("000000000000000") || imei.equals("0")) {
			imei = "000000000000000";
		}
		if (isHash(context)) {
			return Crypto.encryptMd5(imei);
		}
		return imei;
	}

	/**
	 * UUIDを取得する
	 *
	 * @param context
	 *            context
	 * @return UUID
	 */
	private static String getUuid(Context context) {
		// The preference file is named by Reference.getAccessCode and the key is the enum name
		// "uuid". On the first call a random UUID is created and committed synchronously, so later
		// calls return the same value.
		SharedPreferences prefs = context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
		String uuid = prefs.getString(DeviceId.uuid.name(), null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString(DeviceId.uuid.name(), uuid).commit();
		}
		if (isHash(context)) {
			return Crypto.encryptMd5(uuid);
		}
		return uuid;
	}

	/**
	 * AndroidIDを取得する
	 *
	 * @param context
	 *            context
	 * @return AndroidID
	 */
	private static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Settings.Secure can return null here, and encryptMd5 then returns null as well.
		if (isHash(context)) {
			return Crypto.encryptMd5(androidId);
		}
		return androidId;
	}

	/**
	 * MacAddressを取得する
	 *
	 * @param context
	 *            context
	 * @return MacAddress
	 */
	private static String getMacAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String macAddress = wifiManager.getConnectionInfo().getMacAddress();
			// When no address is reported, Wi-Fi is switched on if it was off and then polled up
			// to ten times with 2 seconds between reads. After a further 10 seconds it is switched
			// off again, but only if this method turned it on. The calling thread can block for
			// about 30 seconds.
			if (macAddress == null) {
				boolean status = wifiManager.isWifiEnabled();
				if (!status) {
					wifiManager.setWifiEnabled(true);
				}
				for (int count = 0; count < 10 && macAddress == null; count++) {
					macAddress = wifiManager.getConnectionInfo().getMacAddress();
					Thread.sleep(2000);
				}
				if (!status) {
					Thread.sleep(10000);
					wifiManager.setWifiEnabled(false);
				}
			}
			if (isHash(context)) {
				return Crypto.encryptMd5(macAddress);
			}
			return macAddress;
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see the interruption, and no
			// address is returned.
			Thread.currentThread().interrupt();
			Logger.error(Service.name.getText(), "割り込みが発生しました", e);
			return null;
		}
	}

	/**
	 * デバイス識別子種類を取得する
	 *
	 * @param context
	 *            context
	 * @return デバイス識別子種類
	 */
	public static DeviceId getDeviceIdType(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Matching is case-insensitive against the enum constant names, so "ANDROIDID" selects
			// androidId. Both "imei" and any unrecognised text fall through to the imei default
			// below.
			String deviceId = appInfo.metaData == null ? null : appInfo.metaData.getString(MetaData.deviceId.getText());
			if (deviceId == null) {
				return DeviceId.imei;
			} else if (DeviceId.uuid.name().equalsIgnoreCase(deviceId)) {
				return DeviceId.uuid;
			} else if (DeviceId.androidId.name().equalsIgnoreCase(deviceId)) {
				return DeviceId.androidId;
			} else if (DeviceId.macAddress.name().equalsIgnoreCase(deviceId)) {
				return DeviceId.macAddress;
			} else if (DeviceId.all.name().equalsIgnoreCase(deviceId)) {
				return DeviceId.all;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return DeviceId.imei;
	}

	/**
	 * ハッシュするか調べる
	 *
	 * @param context
	 *            context
	 * @return ハッシュするか
	 */
	public static boolean isHash(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Hashing defaults to on: missing metadata, a missing key and a failed package lookup
			// all give true. Only an explicit false disables it.
			return appInfo.metaData == null || appInfo.metaData.getBoolean(MetaData.hash.getText(), true);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

}
