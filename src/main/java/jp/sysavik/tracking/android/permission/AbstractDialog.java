package jp.sysavik.tracking.android.permission;

import android.app.Activity;

import jp.sysavik.tracking.android.BrowserInterceptor;

/**
 * 解析同意ダイアログの抽象クラス
 */
public abstract class AbstractDialog {
    
    /**
     * ダイアログを表示します
     * 
     * @param activity クライアントのアクティビティ。
     * @param interceptor 同意後に実行する処理。
     */
    public abstract void show(Activity activity, BrowserInterceptor interceptor);
    
}
