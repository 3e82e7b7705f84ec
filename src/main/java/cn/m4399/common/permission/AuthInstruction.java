/*
 * Shows a cancelable dialog that tells the user how to turn a permission on by hand in system
 * settings. The close button only dismisses it; the settings button dismisses it and then opens
 * the system app-details page for the activity's own package, where the user can change this app's
 * permissions.
 */
package cn.m4399.common.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.widget.CommonAlertDialog;

/**
 * 授权说明：告诉用户如何在系统设置里手动打开权限，并可直接跳到本应用的设置页
 */
public class AuthInstruction {
    /**
     * Hosts the dialog and also starts the settings screen, so it should still be alive when
     * show() runs.
     */
    private final Activity activity;

    public AuthInstruction(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new CommonAlertDialog.Builder(activity)
                .setCancelable(true)
                .setMessage(ResourceUtils.getString("m4399_rationale_auth_instruction"))
                .setNegativeButton(ResourceUtils.getString("m4399_rationale_instruction_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(ResourceUtils.getString("m4399_rationale_goto_settings"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The "package" scheme URI carries the activity's package name,
                                // which tells the details screen which app to display.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);
                            }
                        })
                .create().show();
    }
}
