package jp.sysavik.tracking.android;

import android.app.Activity;
import android.content.Context;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.permission.DialogType;
import jp.sysavik.tracking.android.permission.PermissionProxy;
import jp.sysavik.tracking.android.permission.Status;
import jp.sysavik.tracking.android.utils.Logger;

/**
 * クライアント用コネクタ。
 */
public final class SysaVikConnector {

	private SysaVikConnector() {
	}

	/**
	 * アプリケーションの許可初期セットアップ。
	 * <ul>
	 * <li>不正な場合、あるいは許可されていない場合にはある程度のメッセージを表示。</li>
	 * </ul>
	 * @param type 実行タイミングのタイプ
	 * @param activity クライアントのアクティビティ。
	 */
	public static void setupPermission(DialogType type, Activity activity) {
		setupPermission(type, activity, null);
	}

	/**
	 * アプリケーションのインストール時の許可初期セットアップ。
	 * @param type 実行タイミングのタイプ
	 * @param activity クライアントのアクティビティ。
	 * @param listener OKボタン押下後に実行する処理。
	 */
	public static void setupPermission(DialogType type, Activity activity, BrowserInterceptor listener) {
		PermissionProxy proxy = new PermissionProxy();
		proxy.setup(type, activity, listener);
	}

	/**
	 * 許可修復。
	 * @param type ダイアログの種類。
	 * @param activity コンテキスト。
	 */
	public static void repairPermission(DialogType type, Activity activity) {
		repairPermission(type, activity, null);
	}

	/**
	 * 許可修復。
	 * @param type ダイアログの種類。
	 * @param activity コンテキスト。
	 * @param listener OKボタン押下後に実行する処理。
	 */
	public static void repairPermission(DialogType type, Activity activity, BrowserInterceptor listener) {
		PermissionProxy proxy = new PermissionProxy();
		proxy.repair(type, activity, listener);
	}

	/**
	 * 起動トラック。
	 * <ul>
	 * <li>ブラウザステータスの取得及びブラウザを起動。</li>
	 * <li>起動トラックの送信。</li>
	 * </ul>
	 * @param context コンテキスト。
	 */
	public static void track(final Context context) {
		track(context, null);
	}

	/**
	 * 起動トラック。
	 * <ul>
	 * <li>ブラウザステータスの取得及びブラウザを起動。</li>
	 * <li>起動トラックの送信。</li>
	 * </ul>
	 * @param context コンテキスト。
	 * @param listener コールバックリスナー。
	 */
	public static void track(final Context context, BrowserInterceptor listener) {
		Logger.setup(context);
		try {
			Status status = PermissionProxy.getStatus(context);
			if (!status.isSend()) {
				return;
			}

			Application app = Application.generate(context);
			TrackVirgin virgin = new TrackVirgin();
			virgin.openBrowser(context, listener, app);
			virgin.savePacketStatus(context, app);
		} catch (Exception e) {
			Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Rest rest = new Rest(context);
					rest.track();
				} catch (Exception e) {
					Logger.error(Service.name.getText() + " Track", "trackのデータ送信が失敗しました", e);
				}
			}
		}).start();
	}

	/**
	 * イベント。
	 * @param context コンテキスト。
	 * @param eventCode イベントコード。
	 */
	public static void event(final Context context, final String eventCode) {
		event(context, eventCode, null);
	}

	/**
	 * イベント。
	 * @param context コンテキスト。
	 * @param eventCode イベントコード。
	 * @param memberId 会員ID。
	 */
	public static void event(final Context context, final String eventCode, final String memberId) {
		Logger.setup(context);

		Status status = PermissionProxy.getStatus(context);
		if (!status.isSend()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Rest rest = new Rest(context);
					rest.event(eventCode, memberId);
				} catch (Exception e) {
					Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
				}
			}
		}).start();
	}

	/**
	 * コースIN。
	 * @param context コンテキスト。
	 * @param courseCode コースコード。
	 * @param memberId 会員ID。
	 */
	public static void addCourse(final Context context, final String courseCode, final String memberId) {
		Logger.setup(context);

		Status status = PermissionProxy.getStatus(context);
		if (!status.isSend()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Rest rest = new Rest(context);
					rest.addCourse(courseCode, memberId);
				} catch (Exception e) {
					Logger.error(Service.name.getText() + " Event","event" + "のデータ送信が失敗しました", e);
				}
			}
		}).start();
	}

	/**
	 * コースチェンジ。
	 * @param context コンテキスト。
	 * @param courseCode コースコード。
	 * @param memberId 会員ID。
	 */
	public static void changeCourse(final Context context, final String courseCode, final String memberId) {
		Logger.setup(context);

		Status status = PermissionProxy.getStatus(context);
		if (!status.isSend()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Rest rest = new Rest(context);
					rest.changeCourse(courseCode, memberId);
				} catch (Exception e) {
					Logger.error(Service.name.getText() + " Event","event" + "のデータ送信が失敗しました", e);
				}
			}
		}).start();
	}

	/**
	 * コースOUT。
	 * @param context コンテキスト。
	 * @param courseCode コースコード。
	 * @param memberId 会員ID。
	 */
	public static void removeCourse(final Context context, final String courseCode, final String memberId) {
		Logger.setup(context);

		Status status = PermissionProxy.getStatus(context);
		if (!status.isSend()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Rest rest = new Rest(context);
					rest.removeCourse(courseCode, memberId);
				} catch (Exception e) {
					Logger.error(Service.name.getText() + " Event","event" + "のデータ送信が失敗しました", e);
				}
			}
		}).start();
	}

	/**
	 * 決済トラック。
	 * @param context コンテキスト。
	 * @param orderId 注文番号。
	 * @param total 決済金額。
	 * @param memberId 会員ID。
	 */
	public static void order(final Context context, final String orderId, final int total, final String memberId) {
		Logger.setup(context);

		Status status = PermissionProxy.getStatus(context);
		if (!status.isSend()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Rest rest = new Rest(context);
					rest.order(orderId, total, memberId);
				} catch (Exception e) {
					Logger.error(Service.name.getText() + " Event", "event" + "のデータ送信が失敗しました", e);
				}
			}
		}).start();
	}

	/**
	 * ブラウザを起動せずに帰参URLを取得。
	 * @param context コンテキスト。
	 * @return 帰参URL。
	 */
	public static String getBrowserUrl(final Context context) {
		return getBrowserUrl(context, null);
	}

	/**
	 * ブラウザを起動せずに帰参URLを取得。
	 * @param context コンテキスト。
	 * @param listener コールバックリスナー。
	 * @return 帰参URL。
	 */
	public static String getBrowserUrl(final Context context, final BrowserInterceptor listener) {
		TrackVirgin virgin = new TrackVirgin();
		return virgin.getBrowserUrl(context, listener);
	}
}
