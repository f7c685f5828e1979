/*
 * Opens a browser to the tracking API at most once per preferences file and stores the
 * application's packet status. openBrowser runs only if the stored OPEN_FLG is unset, the
 * manifest's browser timing names "activity", and the target application's browser status is
 * active. It then opens the request built by Virgin and sets the flag, so later calls do nothing.
 * savePacketStatus stores the application's packet status and resets it to active whenever
 * versionCode differs from the stored one. getBrowserUrl builds the same request URL without
 * checking the flag or starting anything.
 */
package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.sysavik.tracking.android.bland.Service;
import jp.sysavik.tracking.android.code.BrowserStatus;
import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.code.PacketStatus;
import jp.sysavik.tracking.android.utils.Logger;

/**
 * ブラウザ遷移機能の提供を行います。<br>
 */
public class TrackVirgin extends Virgin {
    
    /**
     * 該当パッケージのAplicationクラスを取得してブラウザを起動します<br>
     * 
     * @param context
     * @param interceptor
     * @param targetApplication
     */
    public final void openBrowser(final Context context, final BrowserInterceptor interceptor,
            Application targetApplication) {
        // Logging is set up from this context before any info or error call below.
        Logger.setup(context);
        
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The preferences file is named by the access code, the same file Status and the
            // consent dialogs use, so OPEN_FLG sits beside showedDialog and sendData.
            SharedPreferences sp = context.getSharedPreferences(Reference.getAccessCode(context),
                    Context.MODE_PRIVATE);
            if (sp.getBoolean(OPEN_FLG, false) != true) {
                // Only the "activity" timing opens from here; a manifest value of refferer, an
                // unknown value or no value returns false.
                if (isOpen(context, Browser.activity)) {
                    Logger.info("browserStatus", String.valueOf(targetApplication.getBrowserStatus()));
                    // Comparing from the constant side means a null browser status fails the check
                    // instead of throwing.
                    if (BrowserStatus.active.equals(targetApplication.getBrowserStatus())) {
                        
                        // Without an interceptor the manifest redirect URL goes into the request
                        // as r; with one the request carries no redirect and the interceptor's
                        // startActivity runs after the browser intent has been started.
                        if (interceptor == null) {
                            String url = appInfo.metaData.getString(MetaData.RedirectUrl.getText());
                            super.openBrowserVirgin(context, url);
                        } else {
                            super.openBrowserVirgin(context, null);
                            interceptor.startActivity(context);
                        }
                        
                        // The flag is written only after one of the two open paths has run, and
                        // commit writes synchronously.
                        sp.edit().putBoolean(OPEN_FLG, true).commit();
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.error(Service.name.getText(), "メタデータにREDIRECTURLが存在しません。", e);
        }
    }
    /**
     * 該当パッケージのAplicationクラスを取得してパケット状態を保存します<br>
     * 
     * @param context
     * @param targetApplication
     */
    public final void savePacketStatus(final Context context, Application targetApplication) {
        // A null application skips both the status write and the version check.
        if (targetApplication != null) {
            SharedPreferences sp = context.getSharedPreferences(Reference.getAccessCode(context),
                    Context.MODE_PRIVATE);
            Logger.info("packetStatus", targetApplication.getPacketStatus().name());
            sp.edit()
                    .putString(Rest.PACKET_STATUS, targetApplication.getPacketStatus().name())
                    .commit();
            
            // アプリバージョンチェック
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
                
                // Example: stored APP_VERSION is 0 by default on first run and versionCode is 3,
                // so they differ; 3 is stored and PACKET_STATUS is overwritten with active,
                // replacing the value written just above. A later call with versionCode 3 keeps
                // the application's reported status.
                int appVersion = packageInfo.versionCode;
                if (appVersion != sp.getInt(Rest.APP_VERSION, 0)) {
                    sp.edit().putInt(Rest.APP_VERSION, appVersion).commit();
                    sp.edit().putString(Rest.PACKET_STATUS, PacketStatus.active.name()).commit();
                }
                
            }
            catch (PackageManager.NameNotFoundException e) {
                Logger.error(Service.name.getText(), "メタデータにアプリバージョン情報が存在しません。", e);
            }
        }
    }
    
    /**
     * Returns the API request URL from createReference, or null when the package lookup fails.
     */
    public final String getBrowserUrl(final Context context, final BrowserInterceptor interceptor) {
        String url = null;
        
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (interceptor == null) {
                // Missing metadata gives a null redirect, so the request simply carries no r
                // parameter.
                url = appInfo.metaData == null ? null : appInfo.metaData.getString(MetaData.RedirectUrl.getText());
                url = super.createReference(context, url).getUrl();
            } else {
                url = super.createReference(context, null).getUrl();
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.error(Service.name.getText(), "メタデータにREDIRECTURLが存在しません。", e);
        }
        
        return url;
    }
    
}
