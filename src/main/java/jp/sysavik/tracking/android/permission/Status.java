/*
 * Builds a new Status from preferences and manifest metadata on each getInstance call. When the
 * alert title metadata is non-empty, send comes from sendData (default false) and showDialog from
 * showedDialog (default true). Without a title, send is true and showDialog false; if the package
 * lookup fails, both are false. Setters change only the returned object.
 */
package jp.sysavik.tracking.android.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.sysavik.tracking.android.Reference;
import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.Logger;

/**
 * アラートの状態を管理します
 */
public class Status {
    
    // デフォルトの値は同意
    private boolean send = true;
    // デフォルトの値はアラート表示しない
    private boolean showDialog = false;
    
    public final boolean isSend() {
        return send;
    }

    
    /**
     * Changes only this instance; nothing is written back to preferences.
     */
    public final void setSend(boolean send) {
        this.send = send;
    }

    
    public final boolean isShowDialog() {
        return showDialog;
    }

    
    public final void setShowDialog(boolean showedDialog) {
        this.showDialog = showedDialog;
    }

    
    public static final Status getInstance(Context context) {
        // Each branch below overwrites both field defaults.
        Status status = new Status();
        try {
            SharedPreferences sp =
                    context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
            
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            
            // Example: title "X" and no stored keys give send false and showDialog true, so the
            // dialog appears and nothing counts as consent until it is answered.
            if (appInfo.metaData != null && appInfo.metaData.getString(MetaData.alertTitle.getText()) != null
                    && !appInfo.metaData.getString(MetaData.alertTitle.getText()).equals("")) {
                
                status.setSend(sp.getBoolean("sendData", false));
                status.setShowDialog(sp.getBoolean("showedDialog", true));
            } else {
                Logger.debug("SDK don't find Title ", null);
                status.setSend(true);
                status.setShowDialog(false);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // A failed lookup turns off both sending and the dialog.
            e.printStackTrace();
            status.setSend(false);
            status.setShowDialog(false);
        }
        return status;
    }
}
