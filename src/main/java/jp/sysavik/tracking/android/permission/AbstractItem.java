/*
 * Base for the consent dialog's text holders. The constructor looks up this app's manifest
 * metadata once, and getTitle and getDescription read it, returning an empty string for a missing
 * key. Subclasses read button labels through getAppInfo. Because the constructor throws
 * NameNotFoundException, callers must catch it.
 */
package jp.sysavik.tracking.android.permission;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.sysavik.tracking.android.code.MetaData;

/**
 * アラート画面の項目の抽象クラス（定義）
 */
public abstract class AbstractItem {
    private ApplicationInfo appInfo = null;
    
    /**
     * Every later metadata read on this item uses the ApplicationInfo fetched here.
     */
    public AbstractItem(Context context) throws PackageManager.NameNotFoundException {
        this.appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA);
    }
    
    /**
     * PrivacyPolicyAlert:Title
     * 
     * @return
     */
    public final String getTitle() {
        String result = this.appInfo.metaData.getString(MetaData.alertTitle.getText());
        return result != null ? result : "";
    }
    
    /**
     * PrivacyPolicyAlert:Description
     * 
     * @return
     */
    public final String getDescription() {
        String result = this.appInfo.metaData.getString(MetaData.alertDescription.getText());
        return result != null ? result : "";
    }
    
    /**
     * PrivacyPolicyAlert:applicationInfo
     * 
     * @return
     */
    protected final ApplicationInfo getAppInfo() {
        return this.appInfo;
    }
    
}
