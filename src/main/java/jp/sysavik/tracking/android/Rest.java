/*
 * Sends tracking calls to the server and returns the raw response body. Each public call builds a
 * Reference whose single query parameter is the AES-encrypted, Base64-encoded query of device, app
 * and event fields, then passes it to send. send checks the stored packet status and skips the
 * request when it is stop. request performs a blocking GET with timeouts, and any failure surfaces
 * as RuntimeException, so calls must not run on the UI thread and callers must catch.
 */
package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.EventType;
import jp.sysavik.tracking.android.code.Function;
import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.code.PacketStatus;
import jp.sysavik.tracking.android.utils.BooleanSupport;
import jp.sysavik.tracking.android.utils.Crypto;
import jp.sysavik.tracking.android.utils.Encoder;
import jp.sysavik.tracking.android.utils.Logger;
import jp.sysavik.tracking.android.utils.SysaVikDevice;

/**
 * 通信クラス。
 */
public class Rest {

	public static final String APP_VERSION = "appVersion";
	/**
	 * This is also the preferences key that send reads, and Application falls back to it.
	 */
	public static final String PACKET_STATUS = "packetStatus";
	/**
	 * The only parameter on the final URL, which carries the encrypted query.
	 */
	public static final String PARAM_AES = "xa";

	private static final String PARAM_ACCESS_CODE = "accessCode";
	private static final String PARAM_UNIQUE_DEVICE_ID = "udid";
	private static final String PARAM_DEVICE_ID_UUID = "uuid";
	private static final String PARAM_DEVICE_ID_IMEI = "imei";
	private static final String PARAM_DEVICE_ID_ANDROID_ID = "androidId";
	private static final String PARAM_DEVICE_ID_MAC_ADDRESS = "macAddress";
	private static final String PARAM_DEVICE_TYPE = "deviceType";
	private static final String PARAM_DEVICE_NAME = "deviceName";
	private static final String PARAM_OS_VERSION = "osVersion";
	private static final String PARAM_COUNTRY_CODE = "countryCode";
	private static final String PARAM_LANGUAGE_CODE = "languageCode";
	private static final String PARAM_APP_VERSION = "appVersion";
	private static final String PARAM_MEMBER_ID = "memberId";
	private static final String PARAM_SDK_VERSION = "sdkVersion";
	private static final String PARAM_EVENT_TYPE = "eventType";
	private static final String PARAM_EVENT_CODE = "eventCode";
	private static final String PARAM_UDID_TYPE = "udidType";
	private static final String PARAM_UDID_HASH = "udidHash";
	private static final String PARAM_PUBLISHER_KEY = "publisherKey";
	private static final String PARAM_TOTAL = "total";
	/**
	 * Sent as the sdkVersion field of every tracked request.
	 */
	private static final String PARAM_SDK_VERSION_VALUE = "4.7.1";
	/**
	 * Preferences key marking that the start track has already been sent in economy mode.
	 */
	protected static final String TRACK_FLG = "SendTrack";

	/**
	 * Both values are in milliseconds: 15 seconds to connect and 30 seconds to read.
	 */
	private static final int CONNECTION_TIMEOUT = 15 * 1000;
	private static final int DATA_GETTING_TIMEOUT = 30 * 1000;

	private Context context;

	/**
	 * コンストラクタ。
	 * @param context コンテキスト
	 */
	public Rest(Context context) {
		this.context = context;
	}

	/**
	 * 起動トラック。
	 * @return レスポンス。
	 */
	public final String track() {
		String ret = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		    // Bundle.getBoolean returns false for a missing key, so flg is null only when the
		    // manifest has no meta-data bundle at all.
		    Boolean flg = ai.metaData == null ? null : ai.metaData.getBoolean(MetaData.EconomyMode.getText());
		    if (flg == null) {//節約モードがない場合
		    	ret = send(createReference(Function.track, EventType.start, getReferrerMap()));
		    } else if (flg.equals(true)) {//trueの場合
		    	// In economy mode the start track is sent only once per preferences file.
		    	SharedPreferences preferences = context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
				//送信済みフラグ
				if (preferences.getBoolean(TRACK_FLG, false)) {
					//送信しない。
				} else {
					SharedPreferences.Editor editor = preferences.edit();
			    	ret = send(createReference(Function.track, EventType.start, getReferrerMap()));
					// The flag is written after send, so an exception from send leaves it unset
					// and the next call tries again. A null return caused by packet status stop
					// still sets it.
					editor.putBoolean(TRACK_FLG, true).commit();
				}
		    } else {
		    	ret = send(createReference(Function.track, EventType.start, getReferrerMap()));
		    }
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(Service.name.getText(), "メタデータにECONOMY_MODEが存在しません。", e);
	    	// If the package lookup fails, the track is sent without any economy check.
	    	ret = send(createReference(Function.track, EventType.start, getReferrerMap()));
		}
		return ret;
	}

	/**
	 * イベントトラック。
	 * @param eventCode イベントコード。
	 * @param memberId 会員ID。
	 * @return レスポンス。
	 */
	public final String event(String eventCode, String memberId) {
		return send(createReference(Function.event, EventType.custom, eventCode, memberId, null));
	}

	/**
	 * コースIN。
	 *
	 * @param courseCode コースコード。
	 * @param memberId 会員ID。
	 * @return レスポンス。
	 */
	public final String addCourse(String courseCode, String memberId) {
		return send(createReference(Function.course, EventType.courseAdd, courseCode, memberId, null));
	}

	/**
	 * コースチェンジ。
	 *
	 * @param courseCode コースコード。
	 * @param memberId 会員ID。
	 * @return レスポンス。
	 */
	public final String changeCourse(String courseCode, String memberId) {
		return send(createReference(Function.course, EventType.courseChange, courseCode, memberId, null));
	}

	/**
	 * コースOUT。
	 *
	 * @param courseCode コースコード。
	 * @param memberId 会員ID。
	 * @return レスポンス。
	 */
	public final String removeCourse(String courseCode, String memberId) {
		return send(createReference(Function.course, EventType.courseRemove, courseCode, memberId, null));
	}

	/**
	 * 決済トラック。
	 *
	 * @param orderId 注文ID。
	 * @param total 合計金額。
	 * @param memberId 会員ID。
	 * @return レスポンス。
	 */
	public final String order(String orderId, int total, String memberId) {
		// The amount is sent as a decimal string in the total parameter, so 1500 becomes "1500".
		return send(createReference(Function.order, EventType.itemOrder, orderId, memberId,
				getTrackParameterMap(Rest.PARAM_TOTAL, String.valueOf(total))));
	}

	/**
	 * アプリステータスを取得する。
	 *
	 * @return レスポンス。
	 */
	public final String getAppStatus() {
		// The status request carries no query and no encrypted payload; only the auth header
		// identifies the app.
		return send(new Reference(Reference.API_URL + Function.status));
	}

	/**
	 * 通信を行う。パケットステータスがstopの場合は送信しない。
	 * @param reference 送信先。
	 * @return レスポンス。
	 */
	private String send(Reference reference) {
		SharedPreferences preferences = context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
		// The status defaults to active, and only the exact name of stop blocks sending.
		String pStr = preferences.getString(Rest.PACKET_STATUS, PacketStatus.active.name());
		if (PacketStatus.stop.name().equals(pStr)) {
			// Callers receive null here instead of a response, with no request made.
			return null;
		} else {
			return request(reference);
		}
	}

	/**
	 * 通信を行う。
	 * @param reference 送信先。
	 * @return レスポンス。
	 */
	private String request(Reference reference) {
		String subject = "Http";
		String responseBody = null;
		HttpURLConnection conn = null;

		InputStreamReader iSR = null;
		BufferedReader bR = null;
		Logger.debug("Request URL", reference.getUrl());
		try {
			URL url = new URL(reference.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(DATA_GETTING_TIMEOUT);

			// The access code goes in the auth header as well as inside the encrypted query.
			conn.setRequestProperty("auth", Reference.getAccessCode(context));

			// getResponseMessage already opens the connection and sends the request, so the later
			// connect call has no further effect.
			conn.getResponseMessage();
			conn.connect();

			StringBuilder sb = new StringBuilder();
			iSR = new InputStreamReader(conn.getInputStream());
			bR = new BufferedReader(iSR);
			String line;
			while ((line = bR.readLine()) != null) {
				// Each line gets a trailing newline, so a body "ok" becomes "ok\n" whether or not
				// the server ended it with one.
				sb.append(line + "\n");
			}

			responseBody = sb.toString();
			Logger.debug(subject + " Status Code", String.valueOf(conn.getResponseCode()));
			Logger.debug(subject + " Response Size", String.valueOf(responseBody.length()));
			Logger.verbose(subject + " Response Body", responseBody);
		} catch (Exception e) {
			// HttpURLConnection.getInputStream throws for 4xx and 5xx responses, so an error
			// status also ends up here.
			throw new RuntimeException(e);
		} finally {
			try {
				if (bR != null) {
					bR.close();
				}
				if (iSR != null) {
					iSR.close();
				}
			} catch (IOException e) {
				Logger.error("Stream Close", "Fail", e);
			}
		}
		return responseBody;
	}

	/**
	 * クエリパラメータを作成する。
	 * @param func 機能。
	 * @param et イベントタイプ。
	 * @param addParameter 追加パラメータ
	 * @return URLクエリパラメータ。
	 */
	private Reference createReference(Function func, EventType et, Map<String, String> addParameter) {
		return createReference(func, et, null, null, addParameter);
	}

	/**
	 * Collects the plain fields in a separate Reference, then encrypts its query string into the
	 * xa parameter of the endpoint named after func.
	 */
	private Reference createReference(Function func, EventType et, String eventCode,
			String memberId, Map<String, String> addParameter) {
		Reference reference = new Reference(Reference.API_URL + func.name());
		try {
			Reference query = new Reference();

			query.addQueryParameter(PARAM_ACCESS_CODE, Encoder.encode(Reference.getAccessCode(context)));
			query.addQueryParameter(PARAM_EVENT_TYPE, Encoder.encode(et.name()));
			query.addQueryParameter(PARAM_EVENT_CODE, Encoder.encode(eventCode));
			query.addQueryParameter(PARAM_UNIQUE_DEVICE_ID, Encoder.encode(Reference.getDeviceId(context)));
			query.addQueryParameter(PARAM_DEVICE_NAME, Encoder.encode(Build.MODEL));
			query.addQueryParameter(PARAM_DEVICE_TYPE, Encoder.encode("android"));
			query.addQueryParameter(PARAM_OS_VERSION, Encoder.encode(Build.VERSION.RELEASE));
			query.addQueryParameter(PARAM_COUNTRY_CODE, Encoder.encode(Locale.getDefault().getCountry()));
			query.addQueryParameter(PARAM_LANGUAGE_CODE, Encoder.encode(Locale.getDefault().getLanguage()));
			PackageManager manager = context.getPackageManager();
			// A NameNotFoundException from this lookup is turned into the RuntimeException below.
			query.addQueryParameter(PARAM_APP_VERSION, Encoder.encode(manager.getPackageInfo(context.getPackageName(), 0).versionName));
			query.addQueryParameter(PARAM_MEMBER_ID, Encoder.encode(memberId));
			query.addQueryParameter(PARAM_SDK_VERSION, Encoder.encode(PARAM_SDK_VERSION_VALUE));
			// udidType records which identifier the udid field holds. The all type reports imei as
			// its type and also adds each of the four identifiers separately.
			SysaVikDevice.DeviceId deviceId = SysaVikDevice.getDeviceIdType(context);
			if (SysaVikDevice.DeviceId.imei.equals(deviceId)) {
				query.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(SysaVikDevice.DeviceId.imei.getText()));
			} else if (SysaVikDevice.DeviceId.uuid.equals(deviceId)) {
				query.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(SysaVikDevice.DeviceId.uuid.getText()));
			} else if (SysaVikDevice.DeviceId.androidId.equals(deviceId)) {
				query.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(SysaVikDevice.DeviceId.androidId.getText()));
			} else if (SysaVikDevice.DeviceId.macAddress.equals(deviceId)) {
				query.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(SysaVikDevice.DeviceId.macAddress.getText()));
			} else if (SysaVikDevice.DeviceId.all.equals(deviceId)) {
				query.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(SysaVikDevice.DeviceId.imei.getText()));
				query.addQueryParameter(PARAM_DEVICE_ID_IMEI, Encoder.encode(SysaVikDevice.getId(context, SysaVikDevice.DeviceId.imei)));
				query.addQueryParameter(PARAM_DEVICE_ID_UUID, Encoder.encode(SysaVikDevice.getId(context, SysaVikDevice.DeviceId.uuid)));
				query.addQueryParameter(PARAM_DEVICE_ID_ANDROID_ID, Encoder.encode(SysaVikDevice.getId(context, SysaVikDevice.DeviceId.androidId)));
				query.addQueryParameter(PARAM_DEVICE_ID_MAC_ADDRESS, Encoder.encode(SysaVikDevice.getId(context, SysaVikDevice.DeviceId.macAddress)));
			} else {
				// For any other type, the imei label is added here without passing through
				// Encoder.
				query.addQueryParameter(PARAM_UDID_TYPE, SysaVikDevice.DeviceId.imei.getText());
			}
			query.addQueryParameter(PARAM_UDID_HASH, Encoder.encode(BooleanSupport.toStringOnOff(SysaVikDevice.isHash(context))));

			// Extra values are added as given, not encoded here. The referrer map arrives already
			// encoded, and total is digits only.
			if (addParameter != null) {
				for (Map.Entry<String, String> e : addParameter.entrySet()) {
					query.addQueryParameter(e.getKey(), e.getValue());
				}
			}

			// The whole plain query is encrypted, Base64-encoded, then URL-encoded, so the server
			// sees one opaque value.
			reference.addQueryParameter(PARAM_AES, Encoder.encode(Crypto.encryptAesWithBase64(query.getQueryString())));
		} catch (PackageManager.NameNotFoundException e) {
			// The cause is not attached, so the original exception is lost.
			throw new RuntimeException("アプリのバージョン取得に失敗しました");
		}
		return reference;
	}

	/**
	 * @param key キー。
	 * @param value 値。
	 * @return パラメータ。
	 */
	private Map<String, String> getTrackParameterMap(String key, String value) {
		Map<String, String> param = new HashMap<String, String>();
		param.put(key, value);
		return param;
	}

	/**
	 * @return リファラーマップ。
	 */
	private Map<String, String> getReferrerMap() {
		SharedPreferences preferences =
				context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
		String ref = preferences.getString(SysaVikInstallReceiver.REFERRER, "");
		// With no stored referrer, null is returned and createReference adds no extra parameters.
		if (ref == null || ref.length() == 0) {
			return null;
		}
		// The value is "referrer=" followed by the raw stored referrer, URL-encoded once. For
		// example, "utm_source=x" is sent as the encoded form of "referrer=utm_source=x".
		return getTrackParameterMap(
				PARAM_PUBLISHER_KEY, Encoder.encode("referrer="
						+ preferences.getString(SysaVikInstallReceiver.REFERRER, "")));
	}
}
