/*
 * Turns a pushed message bundle into user-visible output, and does nothing unless both "title" and
 * "text" are present. If the app's main process is in the foreground, it starts Hime with the
 * title and text as extras. Otherwise it also requires "ticker" and posts an auto-cancelling
 * status-bar notification that opens Hime, keyed by the optional numeric "id".
 */
package jp.ne.obbelor.googleplay_hime;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import jp.ne.obbelor.gcm.GcmIntentService;

public class GcmService extends GcmIntentService
{
	@Override
	public void onRemoteNotification(Bundle bundle)
	{
		String title = bundle.getString("title");
		String text = bundle.getString("text");
		if(TextUtils.isEmpty(title) ||
			TextUtils.isEmpty(text)) return; // タイトルか本文が無いと通知を行わない

		if(isForeground()){ // 自身がフォアグラウンドにあるなら通知バー出力の代わりにアプリ通知
			Intent intent = new Intent(getApplicationContext(), Hime.class);
			// NEW_TASK is required when starting an activity from the application context rather
			// than from an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Lets the started activity tell that it was opened by this service and read the title
			// and text.
			intent.putExtra("jp.ne.obbelor.sender", GcmService.class.getName());
			intent.putExtra("jp.ne.obbelor.title", title);
			intent.putExtra("jp.ne.obbelor.text", text);
			getApplicationContext().startActivity(intent);
		} else {
			String ticker = bundle.getString("ticker");
			if(TextUtils.isEmpty(ticker)) return; // ticker（新着メッセージ）が無いと通知しない
			PendingIntent pending =
				PendingIntent.getActivity(this, 0, new Intent(this, Hime.class), 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			// Uses the app's own icon as the small icon.
			builder.setSmallIcon(getApplicationInfo().icon);
			builder.setTicker(ticker);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setContentIntent(pending);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			// Notifications with the same ID replace each other; two messages without "id" both
			// use 0, so the second overwrites the first.
			int nid = 0;
			String id = bundle.getString("id"); // 通知ID（未指定時は 0）
			if(!TextUtils.isEmpty(id)){
				// A non-numeric id such as "x" makes parseInt throw NumberFormatException, and no
				// notification is posted.
				nid = Integer.parseInt(id);
			}
			NotificationManager nm =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(nid, builder.build());
		}
		return;
	}

	/**
	 * アプリがフォアグラウンドに存在するか判定する
	 * @return アプリがフォアグランドなら true / 他なら false
	 */
	private boolean isForeground()
	{
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String packageName = getPackageName();
		// Only the process whose name equals the package name counts, and only at
		// IMPORTANCE_FOREGROUND; visible or background states return false.
		for(RunningAppProcessInfo info : processInfos){
			if(info.processName.equals(packageName) &&
				info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				return(true);
			}
		}
		return(false);
	}
}
