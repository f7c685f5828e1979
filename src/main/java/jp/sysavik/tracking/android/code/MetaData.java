package jp.sysavik.tracking.android.code;

import jp.sysavik.tracking.android.bland.Service;

/**
 * プロパティ定義<br>
 */
public enum MetaData {
    
    //ブラウザ遷移先のURL
    RedirectUrl("_REDIRECT_URL"),
    // アクセスコード
    AccessCode("_ACCESS_CODE"),
    //ログの操作
    Log("_LOG"),
    //リファラー
    referrer("_REFERRER"),
    //ブラウザ遷移のタイミング
    blowser("_BROWSER"),
    // デバイスID
    deviceId("_DEVICE_ID"),
    // デバイスIDハッシュ値名
    hash("_DEVICE_ID_HASH"),
    
    // PrivacyPolicyAlert:Title
    alertTitle("_ALERT_TITLE"),
    // PrivacyPolicyAlert:Description
    alertDescription("_ALERT_DESCRIPTION"),
    // PrivacyPolicyAlert:denySelection
    alertDenySelection("_ALERT_DENY_MSG"),
    // PrivacyPolicyAlert:positiveButton
    alertButtonClose("_ALERT_BUTTON_CLOSE"),
    // PrivacyPolicyAlert:positiveButton
    alertButtonYes("_ALERT_BUTTON_YES"),
    // PrivacyPolicyAlert:negativeButton
    alertButtonNo("_ALERT_BUTTON_NO"),
    //エコノミーモード
    EconomyMode("_ECONOMY_MODE");
    
    private MetaData(String text) {
        // Every key is prefixed with the service metadata text, so RedirectUrl reads the manifest
        // key SYSAVIK_REDIRECT_URL.
        this.text = Service.metaData.getText() + text;
    }
    
    private String text = null;
    
    public final String getText() {
        return text;
    }
    
}
