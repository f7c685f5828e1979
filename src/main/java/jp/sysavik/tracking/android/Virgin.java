/*
 * Builds an encrypted request for the virgin function and opens it in a browser. createReference
 * puts device id, access code and an optional redirect URL into a query string, encrypts it with
 * Crypto.encryptAesWithBase64, passes it through Encoder.encode and attaches it as xa to the API
 * URL. Both openBrowserVirgin overloads end in an ACTION_VIEW intent for that request URL. isOpen
 * lets subclasses check the manifest's browser timing against a mode.
 */
package jp.sysavik.tracking.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.sysavik.tracking.android.code.Function;
import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.Crypto;
import jp.sysavik.tracking.android.utils.Encoder;

/**
 * ブラウザ遷移機能の提供を行います。<br>
 */
public abstract class Virgin {
    
    // ブラウザ起動済みフラグのキー
    protected static final String OPEN_FLG = "OpenedBrowser";
    
    /**
     * ブラウザ遷移タイミング
     */
    protected enum Browser {
        /**
         * Constant names are matched against the manifest string by Browser.valueOf, so renaming
         * one changes which manifest values are accepted.
         */
        refferer,
        activity
    }
    
    /**
     * @param context
     * @param options
     * @return
     */
    protected final boolean isOpen(Context context, Browser options) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing or unknown metadata value opens no browser.
            String metaData = appInfo.metaData == null ? null : appInfo.metaData.getString(MetaData.blowser.getText());
            if (metaData == null) {
                return false;
            }
            // valueOf is case sensitive: "activity" with options activity gives true, while
            // "Activity" throws IllegalArgumentException and is caught as false.
            Browser mode = Browser.valueOf(metaData);
            return mode.equals(options);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * メタデータのリダイレクトURLを使ってブラウザを起動します。<br>
     * 
     * @param context
     */
    protected final void openBrowserVirgin(Context context) {
        try {
            //アプリ側のメタデータ取得
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String url = appinfo.metaData.getString(MetaData.RedirectUrl.getText());
            this.openBrowserVirgin(context, url);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 与えられたURLをもとにブラウザを起動します。<br>
     * 
     * @param context
     * @param url
     */
    protected final void openBrowserVirgin(Context context, String url) {
        // The browser receives the API request URL, not the redirect URL; the redirect travels
        // only inside the encrypted xa parameter.
        Reference r = this.createReference(context, url);
        openBrowser(context, r.getUrl());
    }
    
    private void openBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * 与えられたURLをもとに、TSPADのAPIをコールするためのリクエストを生成し返します。
     * 
     * @param context
     * @param redirectUrl
     * @return
     */
    protected final Reference createReference(Context context, String redirectUrl) {
        // APIのリクエスト生成
        Reference api = new Reference(Reference.API_URL + Function.virgin);
        
        // 暗号化対象文字列生成
        Reference r = new Reference();
        // u and a are always added; r only when redirectUrl is non-null.
        r.addQueryParameter("u", Reference.getDeviceId(context));
        r.addQueryParameter("a", Reference.getAccessCode(context));
        if (redirectUrl != null) {
            r.addQueryParameter("r", redirectUrl);
        }
        
        // Only xa is added to the API request, so device id, access code and redirect never appear
        // there in plain form.
        api.addQueryParameter("xa", Encoder.encode(Crypto.encryptAesWithBase64(r.getQueryString())));
        
        return api;
    }
    
}
