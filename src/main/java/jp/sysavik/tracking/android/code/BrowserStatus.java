package jp.sysavik.tracking.android.code;

/**
 * ブラウザステータスに関する定義値<br>
 */
public enum BrowserStatus {
    
    // 有効
    active,
    // 停止
    stop;
}
