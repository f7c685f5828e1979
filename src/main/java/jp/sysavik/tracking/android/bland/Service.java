/*
 * Fixed service constants; the metaData text is the prefix prepended to every MetaData manifest
 * key.
 */
package jp.sysavik.tracking.android.bland;

/**
 * サービスに関する定義値<br>
 */
public enum Service {
    
    // サービス名
    name("SysaVik"),
    // 発行ドメイン
    domain("log.adtrack.example"),
    // メタデータ先頭文字
    metaData("SYSAVIK");
    
    private Service(String text) {
        this.text = text;
    }
    
    private String text = null;
    
    public final String getText() {
        return text;
    }
    
}
