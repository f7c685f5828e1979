/*
 * Entry point for the consent dialog. setup shows the dialog matching the given type, repair
 * forces showedDialog back to true and then calls setup so an answered dialog appears again, and
 * getStatus exposes the Status snapshot.
 */
package jp.sysavik.tracking.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import jp.sysavik.tracking.android.BrowserInterceptor;
import jp.sysavik.tracking.android.Reference;

/**
 * 解析同意ダイアログの表示を行います。<br>
 */
public class PermissionProxy {
    
    /**
     * A type other than button or checkbox, including null, shows nothing because both checks
     * compare from the constant side.
     */
    public final void  setup(
            DialogType dialogType,
            final Activity activity,
            final BrowserInterceptor interceptor) {
        
        //ダイアログ付の場合 
        if (DialogType.button.equals(dialogType)) {
            ButtonDialog alertDialog = new ButtonDialog();
            alertDialog.show(activity, interceptor);
        }
        
        if (DialogType.checkbox.equals(dialogType)) {
            ChecBoxDialog alertDialog = new ChecBoxDialog();
            alertDialog.show(activity, interceptor);
        }
    }
    
    public final void repair(
            DialogType dialogType,
            final Activity activity,
            final BrowserInterceptor interceptor) {
        Context context = activity.getApplicationContext();
        SharedPreferences sp =
                context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
        // Committed before setup, because the dialog's Status.getInstance reads this flag; it has
        // effect only when title metadata is present.
        sp.edit().putBoolean("showedDialog", true).commit();
        
        setup(dialogType, activity, interceptor);
    }
    
    public static final Status getStatus(Context context) {
        return Status.getInstance(context);
    }
}
