package jp.sysavik.tracking.android.code;

/**
 * 機能を定義に関する定義値<br>
 */
public enum Function {
    
    // トラッキング機能
    track,
    // イベント機能
    event,
    // ブラウザ遷移機能
    virgin,
    // ジャンル情報登録（代理）
    course,
    // 機種情報登録
    information,
    // 解析同意状況登録
    status,
    // 受注データー送信
    order;
}
