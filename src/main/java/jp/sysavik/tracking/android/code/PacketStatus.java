package jp.sysavik.tracking.android.code;

/**
 * パケットステータスに関する定義値<br>
 */
public enum PacketStatus {
    
    // 送信する
    active,
    // 送信しない
    stop;
}
