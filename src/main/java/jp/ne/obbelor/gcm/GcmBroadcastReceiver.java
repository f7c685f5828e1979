/*
 * Hands every incoming GCM broadcast to a service named "<app package>.GcmService" through
 * startWakefulService, so the device stays awake while that service handles the message. The
 * target is resolved from the running app's package name at receive time rather than from a fixed
 * class.
 */
package jp.ne.obbelor.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

//--------------------------------------------------------------------------------
//【GcmIntentServiceを拡張する場合】
//AndroidManifest.xmlに下記のように定義すれば拡張したクラス名に変更する必要は無し
//<receiver
//	android:name="jp.ne.obbelor.gcm.GcmBroadcastReceiver"
//	android:permission="com.google.android.c2dm.permission.SEND" >
//	<intent-filter>
//		<action android:name="com.google.android.c2dm.intent.RECEIVE" />
//		<category android:name="jp.your-package-name.here" />
//	</intent-filter>
//</receiver>
//--------------------------------------------------------------------------------
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String packageName = context.getPackageName();
		// The class name is built from the runtime package name, e.g. package "a.b" gives
		// "a.b.GcmService", so the service must exist under exactly that name in the app package.
		ComponentName comp =
			new ComponentName(packageName, packageName + ".GcmService");
		// The original intent is retargeted and keeps its message extras; startWakefulService
		// holds a wake lock that the started service is expected to release with
		// completeWakefulIntent.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
