package jp.sysavik.tracking.android.code;

/**
 * イベントタイプに関する定義値<br>
 */
public enum EventType {
    
    // 起動
    start,
    // カスタムイベント
    custom,
    // コースIN
    courseAdd,
    // コースチェンジ
    courseChange,
    // コースOUT
    courseRemove,
    // 決済
    itemOrder;
}
