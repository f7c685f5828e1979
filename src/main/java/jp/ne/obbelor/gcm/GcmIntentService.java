/*
 * Receives the intents that GcmBroadcastReceiver forwards and runs each on the IntentService
 * worker thread, one at a time. A subclass supplies onRemoteNotification, which sees only
 * non-empty extras of the ordinary message type. Every intent, passed on or not, ends by releasing
 * the receiver's wake lock.
 */
package jp.ne.obbelor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

//--------------------------------------------------------------------------------
//【GcmIntentServiceの拡張方法】
// onRemoteNotification()を実装したクラスを "<パッケージ名>.GcmService" として定義する
// （GcmBroadcastReceiverはこのクラス名にインテントを転送する）
//--------------------------------------------------------------------------------
public abstract class GcmIntentService extends IntentService
{
	public GcmIntentService()
	{
		// The name is given to the worker thread.
		super("GcmIntentService");
	}

	/**
	 * メッセージ受信時の処理
	 * @param extras 受信したメッセージ
	 */
	public abstract void onRemoteNotification(Bundle extras);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// 通常のメッセージのみ通知する
		if(extras != null && !extras.isEmpty() &&
			GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
			onRemoteNotification(extras);
		}
		// WakefulBroadcastReceiverが取得したウェイクロックを解放する
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
