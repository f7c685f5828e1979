package jp.sysavik.tracking.android.permission;

/**
 * 解析同意ダイアログの種類<br>
 */
public enum DialogType {
    
    // ボタンのみ
    button,
    // チェックボックスあり
    checkbox;
}
