package jp.sysavik.tracking.android;

import android.content.Context;

/**
 * ブラウザ起動後の処理を差し込むためのインターフェース。<br>
 * ライブラリの利用側が実装して渡します。
 */
public interface BrowserInterceptor {
    
    /**
     * ブラウザ起動後に呼ばれます。
     * 
     * @param context コンテキスト。
     */
    void startActivity(Context context);
    
}
