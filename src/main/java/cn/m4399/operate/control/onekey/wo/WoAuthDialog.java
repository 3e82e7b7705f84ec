/*
 * Abstract confirmation dialog that asks the user to accept two documents before login, leaving to
 * subclasses what confirming and opening each document does. onCreate takes its layout from the
 * LoginUiModel of the current OneKeyLogin provider, which must be a WoProvider for the cast to
 * succeed. Cancel only closes the dialog, while confirm runs onConfirm and then closes it. The
 * prompt is formatted with both document names, and each name is turned into a link through
 * LinkTextHelper.
 */
package cn.m4399.operate.control.onekey.wo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.onekey.api.LoginUiModel;

abstract class WoAuthDialog extends Dialog {
    WoAuthDialog(@NonNull Context context) {
        super(context, ResourceUtils.styleId("CtAuthDialog"));
    }

    private String getFormattedString(int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }

    abstract void onConfirm();

    abstract void onOpenAgreement();

    abstract void onOpenPrivacy();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginUiModel uiModel = ((WoProvider) OneKeyLogin.getInstance().provider()).uiModel();
        setContentView(uiModel.privacyConfirmDialogLayout());

        findViewById(ResourceUtils.id("ct_account_dialog_cancel"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        findViewById(ResourceUtils.id("ct_account_dialog_confirm"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onConfirm runs before dismiss, so the subclass acts while the dialog is
                        // still showing.
                        onConfirm();
                        dismiss();
                    }
                });

        // 设置协议名
        TextView tvAuth = (TextView) findViewById(ResourceUtils.id("ct_account_dialog_privacy"));
        LinkTextHelper linkTextHelper = new LinkTextHelper(tvAuth);
        String privacyName = ResourceUtils.string("unicom_link_privacy_name");
        String agreementName = ResourceUtils.string("m4399_ope_quick_auth_agreement");
        // The format arguments are the privacy name, then the agreement name. Link targets are
        // found by text, so each name must appear verbatim in the formatted string, or the whole
        // prompt is shown without links.
        linkTextHelper.setLinkText(getFormattedString(ResourceUtils.stringId("al_two_formatter_privacy_prompt"), privacyName, agreementName),
                LinkTextHelper.createLinkTarget(privacyName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOpenPrivacy();
                    }
                }),
                LinkTextHelper.createLinkTarget(agreementName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOpenAgreement();
                    }
                }));
    }
}
