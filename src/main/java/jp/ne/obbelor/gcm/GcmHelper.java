/*
 * Registers the device with GCM at most once per app version code and reports the registration ID
 * to a server. register checks Play Services, then reads a cached ID from the default shared
 * preferences; only if none is valid does it store its arguments in fields and start a background
 * task. That task gets an ID from GCM, POSTs it as "reg_id", and caches the ID with the current
 * version code only when the server replies 200 with a body starting "OK". Every failure is
 * swallowed, so nothing is cached and the next register call tries again.
 */
package jp.ne.obbelor.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

//--------------------------------------------------------------------------------
//【GcmHelperの使用方法】
// 1. GcmHelperを使用するActivityのフィールドとして定義
//      public class GcmHelperUsageActivity extends Activity
//        private GcmHelper _gcmHelper;
//
// 2. GcmHelperのコンストラクタを呼び出す
//      _gcmHelper = new GcmHelper(this);
//
// 3. register()メソッドを呼び出す
//      register( // 戻り値なし（失敗時は例外なし）
//              "[Your SENDER ID]",
//              "http://[Your HOST NAME]/index.cgi",
//              "MyApp/1.0.0");
//
// 4. index.cgiのプログラム例（perl）
//  #!/usr/bin/perl
//  use strict;
//  use warnings;
//  use CGI;
//  my $cgi = CGI->new;
//  my %query = $cgi->Vars;
//  open(FH, '>>', 'reg_id.log')
//    or die 'Can\'t open file.';
//  if(exists $query{'reg_id'}){
//      print $cgi->header(-status=>'200 OK');
//      print FH $query{'reg_id'} . "\n";
//      close(FH);
//      print 'OK';
//  } else {
//      print $cgi->header(-status=>'404 Bad Request');
//      close(FH);
//      print 'ERROR';
//  }
//--------------------------------------------------------------------------------
public class GcmHelper
{
	private Activity _activity;
	/**
	 * Set by register just before the background task starts, and read by that task on its worker
	 * thread.
	 */
	private String _senderId, _postUrl, _userAgent; // register()メソッドの引数情報

	/**
	 * Both keys live in the default shared preferences: the ID itself and the version code it was
	 * obtained under.
	 */
	private static final String PREFS_KEY_GCM_REG_ID = "jp.ne.obbelor.gcm_reg_id";
	private static final String PREFS_KEY_GCM_REG_VER = "jp.ne.obbelor.gcm_reg_ver";
	/**
	 * Request code handed to the Play Services error dialog, which returns it to the activity's
	 * onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * コンストラクタ
	 * @param activity GcmHelperを使用するActivity
	 */
	public GcmHelper(Activity activity)
	{
		_activity = activity;
	}

	/**
	 * GCMサービスの登録を行う
	 * @param senderId 送信者ＩＤ
	 * @param postUrl 登録IDを送信するPOST先URL
	 * @param userAgent POST時のUser-Agent
	 */
	public void register(String senderId, String postUrl, String userAgent)
	{
		// When Play Services is missing, nothing else runs; a recovery dialog may already be
		// showing.
		if(checkPlayServices()){
			String regId = getRegistrationId();
			// A valid cached ID ends the call with no GCM request and no repeat POST to the
			// server.
			if(TextUtils.isEmpty(regId)){
				_senderId = senderId;
				_postUrl = postUrl;
				_userAgent = userAgent;
				registerInBackground();
			}
		}
	}

	/**
	 * 現在のアプリバージョンコードを取得
	 * @return アプリバージョンコード
	 */
	private int getCurrentVersionCode()
	{
		// Stays 0 if the package lookup fails.
		int result = 0;
		try {
			PackageInfo packageInfo =
				_activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			result = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {} // ここには来ない
		return(result);
	}

	/**
	 * Google Play Services APKのサポート状況チェック
	 * @return サポート外の場合:false / サポートされている場合:true
	 */
	private boolean checkPlayServices()
	{
		// Returns false on every non-SUCCESS code, whether or not a dialog could be shown.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
		if(resultCode == ConnectionResult.SUCCESS){
			return(true);
		} else {
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST);
				if(dialog != null){
					dialog.show();
				}
			}
		}
		return(false);
	}

	/**
	 * SharedPreferencesから登録IDを取得
	 * @return 有効な登録ID / 未登録またはバージョン不一致の場合は空文字列
	 */
	private String getRegistrationId()
	{
		String regId = "";
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(_activity);
		regId = prefs.getString(PREFS_KEY_GCM_REG_ID, "");
		if(!TextUtils.isEmpty(regId)){
			// The fallback cannot match a real version code or the 0 from a failed lookup.
			// Example: stored 3, current 4 after an update gives "", forcing a fresh registration.
			int registeredVersion = prefs.getInt(PREFS_KEY_GCM_REG_VER, Integer.MIN_VALUE + 1);
			if(registeredVersion != getCurrentVersionCode()){
				regId = "";
			}
		} else {
			regId = "";
		}
		return(regId);
	}

	/**
	 * GCM登録処理
	 */
	private void registerInBackground()
	{
		// Runs on a worker thread because both gcm.register and the HTTP POST block on the
		// network.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm =
						GoogleCloudMessaging.getInstance(_activity);
					// Blocks until GCM answers; an IOException jumps to the empty catch and
					// nothing is stored.
					String regId = gcm.register(_senderId);
					// The ID is cached only after the server accepts it, so a rejected or failed
					// POST is retried on the next register call.
					if(sendRegistrationIdToBackend(regId)){
						SharedPreferences prefs =
							PreferenceManager.getDefaultSharedPreferences(_activity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(PREFS_KEY_GCM_REG_ID, regId);
						// Stored alongside the ID so getRegistrationId invalidates it once the
						// app's version code changes.
						editor.putInt(PREFS_KEY_GCM_REG_VER, getCurrentVersionCode());
						// commit writes synchronously, which is acceptable here because this runs
						// off the main thread.
						editor.commit();
					}
				} catch(IOException e){}
				return(null);
			}
		}.execute();
	}

	/**
	 * 登録IDを指定されたサーバーへ送信
	 * @param regId 登録ID
	 * @return 送信成功時:true / 失敗時:false
	 */
	private boolean sendRegistrationIdToBackend(String regId)
	{
		// 送信POSTパラメータを作成
		List<NameValuePair> postParam = new ArrayList<NameValuePair>();
		// The field name "reg_id" must match what the receiving server reads.
		postParam.add(new BasicNameValuePair("reg_id", regId));
		UrlEncodedFormEntity postEntry = null;
		try {
			postEntry = new UrlEncodedFormEntity(postParam);
		} catch(UnsupportedEncodingException e) {}

		// A null entity means encoding failed, so no request is sent.
		if(postEntry == null){
			return(false);
		} else {
			// POST結果を判定するレスポンスハンドラの定義
			ResponseHandler<Boolean> responseHandler =
				new ResponseHandler<Boolean>() {
				@Override
				public Boolean handleResponse(HttpResponse response)
					throws ClientProtocolException, IOException {
					// The body is read before the status check, so the entity is consumed in both
					// cases.
					String resBody = EntityUtils.toString(response.getEntity(), "UTF-8");
					// Success needs both status 200 and a body starting "OK"; for example, 200
					// with "ERROR" yields false.
					if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
						return(false);
					} else {
						// OKスタートでなければ登録失敗と判定する
						if(resBody.startsWith("OK")){
							return(true);
						} else {
							return(false);
						}
					}
				}
			};

			// POST実行
			HttpPost httpPost = new HttpPost(_postUrl);
			httpPost.addHeader("User-Agent", _userAgent);
			httpPost.setEntity(postEntry);
			boolean result = false;
			// A new client is created for each call and shut down below whatever the outcome,
			// releasing its connections.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				// Any protocol or I/O exception leaves result false.
				result = httpClient.execute(httpPost, responseHandler);
			} catch(ClientProtocolException e) {
			} catch(IOException e){}
			httpClient.getConnectionManager().shutdown();
			return(result);
		}
	}
}
