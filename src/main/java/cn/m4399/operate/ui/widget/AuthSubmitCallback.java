/*
 * Handles the under-age lookup result for a name and id captured at construction. If a tip is
 * returned, it shows a confirmation alert whose positive button submits them through the
 * AntiAuthDialog. The negative button gets a RetryOnClickListener built from this object. With no
 * tip, the form is shown again and submitted at once. The dialog field is left package-visible.
 */
package cn.m4399.operate.ui.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.TipInfo;
import cn.m4399.operate.UnderAgeFetcher;

/**
 * 防沉迷实名页提交未成年身份证后的提示：继续提交，或返回重新填写（RetryOnClickListener）
 */
class AuthSubmitCallback implements UnderAgeFetcher.UnderAgeCallback {
    final AntiAuthDialog dialog;
    private final String name;
    private final String id;

    AuthSubmitCallback(AntiAuthDialog dialog, String name, String id) {
        this.dialog = dialog;
        this.name = name;
        this.id = id;
    }

    @Override
    public void onResult(TipInfo tipInfo) {
        new AlertDialog.Builder(dialog.getContext())
                .setTitle(tipInfo.getTitle())
                .setMessage(tipInfo.getContent())
                .setCancelable(false)
                .setPositiveButton(tipInfo.getButton().getLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // di is the confirmation alert, so submitAuth receives the tip dialog here
                        // rather than the form.
                        dialog.submitAuth(di, name, id);
                    }
                })
                .setNegativeButton(ResourceUtils.getString("m4399_ope_under_age_modify"), new RetryOnClickListener(this))
                .show();
    }

    @Override
    public void onNoResult() {
        // 没有提示时重新显示表单并直接提交，失败时用户仍可修改
        dialog.show();
        // No tip dialog exists on this path, so the form itself is passed as the dialog argument.
        dialog.submitAuth(dialog, name, id);
    }
}
