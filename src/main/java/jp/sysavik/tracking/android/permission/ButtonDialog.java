/*
 * Shows a two-button consent dialog when Status reports that one is due. Both buttons clear
 * showedDialog so Status stops reporting the dialog; the positive button stores sendData true and
 * starts tracking through SysaVikConnector.track, while the negative one stores false and tracks
 * nothing. The layout is built in code.
 */
package jp.sysavik.tracking.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.sysavik.tracking.android.BrowserInterceptor;
import jp.sysavik.tracking.android.Reference;
import jp.sysavik.tracking.android.SysaVikConnector;

/**
 * ボタンのみのアラートダイアログを表示します
 */
public class ButtonDialog extends AbstractDialog {
    
    public final void show(final Activity activity, final BrowserInterceptor interceptor) {
        try {
            
            // The dialog is built on the Activity, which an AlertDialog needs, while preferences
            // and tracking use the application context.
            final Context context = activity.getApplicationContext();
            final SharedPreferences sp =
                    context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
            
            Status status = Status.getInstance(context);
            // With title metadata present, showedDialog defaults to true, so the first run shows
            // the dialog; without a title Status returns false and nothing is shown.
            if (status.isShowDialog()) {
                final ButtonItem items = new ButtonItem(context);
                
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(items.getTitle());
                
                // 全体の縦LinearLayout
                LinearLayout layLinear = new LinearLayout(activity);
                layLinear.setOrientation(LinearLayout.VERTICAL);
                
                // 本文
                TextView tv = new TextView(activity);
                tv.setText(items.getDescription());
                tv.setTextSize(17);
                tv.setPadding(10, 1, 10, 1);
                tv.setTextColor(Color.WHITE);
                layLinear.addView(tv);
                
                alertDialog.setView(layLinear);
                
                // 「はい」ボタン
                alertDialog.setPositiveButton(
                        items.getPositiveButtonName(),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                
                                // Clearing showedDialog keeps the dialog from coming back until
                                // PermissionProxy.repair sets it to true again.
                                sp.edit()
                                        .putBoolean("showedDialog", false)
                                        .commit();
                                sp.edit().putBoolean("sendData", true).commit();
                                // sendData is committed before track runs, so tracking starts with
                                // consent already recorded.
                                SysaVikConnector.track(context, interceptor);
                            }
                        });
                
                // 「いいえ」ボタン
                alertDialog.setNegativeButton(
                        items.getNegativeButtonName(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                
                                sp.edit()
                                        .putBoolean("showedDialog", false)
                                        .commit();
                                sp.edit().putBoolean("sendData", false).commit();
                            }
                        });
                // Dismissing the dialog without pressing a button writes nothing, so Status still
                // reports it as due.
                alertDialog.show();
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
