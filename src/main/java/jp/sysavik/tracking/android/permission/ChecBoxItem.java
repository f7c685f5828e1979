/*
 * Supplies the checkbox label and close-button label from manifest metadata, defaulting to
 * "IMEIを送信しない" and "閉じる" when missing or empty. Title and description come from AbstractItem.
 */
package jp.sysavik.tracking.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.sysavik.tracking.android.code.MetaData;

/**
 * アラート画面の項目（定義）
 */
public class ChecBoxItem extends AbstractItem {
    
    public ChecBoxItem(Context context) throws PackageManager.NameNotFoundException {
        super(context);
    }
    
    /**
     * PrivacyPolicyAlert:denySelection
     * 
     * @return
     */
    public final String getDenySelection() {
        String result = getAppInfo().metaData.getString(MetaData.alertDenySelection.getText());
        return result == null || result.equals("") ? "IMEIを送信しない" : result;
    }
    
    /**
     * PrivacyPolicyAlert:positiveButtonName
     * 
     * @return
     */
    public final String getPositiveButtonName() {
        // Uses alertButtonClose rather than alertButtonYes, so this label is configured separately
        // from ButtonDialog's positive button.
        String result = getAppInfo().metaData.getString(MetaData.alertButtonClose.getText());
        return result == null || result.equals("") ? "閉じる" : result;
    }
}
