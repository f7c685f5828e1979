package jp.ne.obbelor.googleplay_hime;

/* Automatic BuildConfig.java. Don't modify by yourself! */
public final class BuildConfig {
    /**
     * Default debug mode. This matches the value of the debuggable attribute of the application.
     */
    public static final boolean DEBUG = true;
}
