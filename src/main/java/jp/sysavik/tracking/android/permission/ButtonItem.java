/*
 * Supplies the two button labels from manifest metadata, falling back to "OK" and "NG" when a key
 * is missing or empty; title and description come from AbstractItem.
 */
package jp.sysavik.tracking.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.sysavik.tracking.android.code.MetaData;

/**
 * アラート画面の項目（定義）
 */
public class ButtonItem extends AbstractItem {
    
    public ButtonItem(Context context) throws PackageManager.NameNotFoundException {
        super(context);
    }
    
    /**
     * PrivacyPolicyAlert:positiveButtonName
     * 
     * @return
     */
    public final String getPositiveButtonName() {
        String result = getAppInfo().metaData.getString(MetaData.alertButtonYes.getText());
        // Example: an empty string under alertButtonYes is treated like a missing key and gives
        // "OK".
        return result == null || result.equals("") ? "OK" : result;
    }
    
    /**
     * PrivacyPolicyAlert:negativeButtonName
     */
    public final String getNegativeButtonName() {
        String result = getAppInfo().metaData.getString(MetaData.alertButtonNo.getText());
        return result == null || result.equals("") ? "NG" : result;
    }
}
