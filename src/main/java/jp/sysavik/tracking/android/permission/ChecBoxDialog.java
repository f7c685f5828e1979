/*
 * Shows a consent dialog with one close button and a checkbox whose checked state means refusal.
 * The checkbox listener keeps the selection field current, and the close button reads it:
 * showedDialog is cleared either way, then sendData is stored false if checked, or true followed
 * by SysaVikConnector.track if unchecked. There is no negative button, so closing without checking
 * the box records consent.
 */
package jp.sysavik.tracking.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.sysavik.tracking.android.BrowserInterceptor;
import jp.sysavik.tracking.android.Reference;
import jp.sysavik.tracking.android.SysaVikConnector;
import jp.sysavik.tracking.android.utils.Logger;

/**
 * チェックボックスありのアラートダイアログを表示します
 */
public class ChecBoxDialog extends AbstractDialog {
    
    /**
     * Shared between the checkbox listener and the close button; it starts false, so a box never
     * touched counts as agreement.
     */
    private boolean selection = false;
    
    public final void show(final Activity activity, final BrowserInterceptor interceptor) {
        try {
            
            final Context context = activity.getApplicationContext();
            final SharedPreferences sp =
                    context.getSharedPreferences(Reference.getAccessCode(context), Context.MODE_PRIVATE);
            
            Status status = Status.getInstance(context);
            if (status.isShowDialog()) {
                final ChecBoxItem items = new ChecBoxItem(context);
                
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
                
                // チェックボックスを追加
                CheckBox cb = new CheckBox(activity);
                // The label comes from alertDenySelection with a built-in default when missing or
                // empty.
                cb.setText(items.getDenySelection());
                cb.setTextSize(16);
                cb.setTextColor(Color.WHITE);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        selection = isChecked;
                        
                    }
                });
                
                layLinear.addView(tv);
                layLinear.addView(cb);
                
                alertDialog.setView(layLinear);
                
                // 「はい」ボタン
                alertDialog.setPositiveButton(
                        items.getPositiveButtonName(),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                
                                Logger.debug("DenySelection", String.valueOf(selection));
                                
                                sp.edit()
                                        .putBoolean("showedDialog", false)
                                        .commit();
                                // Example: box checked gives sendData false and no tracking; box
                                // unchecked or never touched gives sendData true and track runs.
                                if (selection) {
                                    sp.edit()
                                            .putBoolean("sendData", false)
                                            .commit();
                                } else {
                                    sp.edit()
                                            .putBoolean("sendData", true)
                                            .commit();
                                    SysaVikConnector.track(context, interceptor);
                                }
                            }
                        });
                
                // Dismissing without pressing the button leaves showedDialog unchanged, so the
                // dialog stays due.
                alertDialog.show();
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
