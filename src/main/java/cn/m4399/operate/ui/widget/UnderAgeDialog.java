/*
 * Full-screen tip shown for an under-age real-name entry. Confirm runs submit, which shows a
 * progress dialog and asks IdCardBinder to bind the stored name and ID number. On success this
 * dialog closes and the listener gets the session user's ID card state; on failure a toast shows
 * the message and the dialog stays open. Modify closes this dialog and opens a new
 * NameAuthenticationDialog with the same inputs and settings.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.NameAuthInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.TipInfo;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * 未成年实名提示：确认提交（绑定身份证后回调监听）或返回修改（重新打开实名弹窗并填回输入）
 */
public class UnderAgeDialog extends Dialog {
    private final boolean cancelTipEnabled;
    private final IdCardBinder binder;
    private final OperateCenter.NameAuthSuccessListener listener;
    private final String realName;
    private final String idCard;
    private final NameAuthInfo authInfo;
    private final TipInfo tipInfo;

    public UnderAgeDialog(Context context, boolean cancelTipEnabled, IdCardBinder binder,
                          OperateCenter.NameAuthSuccessListener listener, String realName, String idCard,
                          NameAuthInfo authInfo, TipInfo tipInfo) {
        super(context, ResourceUtils.getStyleId("m4399FullscreenTheme"));
        this.cancelTipEnabled = cancelTipEnabled;
        this.binder = binder;
        this.listener = listener;
        this.realName = realName;
        this.idCard = idCard;
        this.authInfo = authInfo;
        this.tipInfo = tipInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-cancelable, so neither Back nor an outside tap closes it; only the two buttons do.
        setCancelable(false);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_under_age"));

        ((TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_tip_title"))).setText(tipInfo.getTitle());
        ((TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_tip_content"))).setText(tipInfo.getContent());
        TextView confirm = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_confirm"));
        confirm.setText(tipInfo.getButton().getLabel());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_modify")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                new NameAuthenticationDialog(getContext(), cancelTipEnabled, listener, realName, idCard, authInfo).show();
            }
        });
    }

    /**
     * The progress dialog is dismissed first on both outcomes. Each confirm tap starts a new bind
     * with its own progress dialog, and the binder receives this dialog as its first argument.
     */
    private void submit() {
        final FtnnProgressDialog progress = new FtnnProgressDialog(getContext());
        progress.show(ResourceUtils.getString("m4399_rec_on_processing"));
        binder.bindId(this, realName, idCard, new IdCardBinder.BindCallback() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                progress.dismiss();
                if (isSuccess) {
                    dismiss();
                    listener.onAuthSuccess(OperateSession.getInstance().getUserInfo().getIdcardState());
                } else {
                    ToastUtils.show(getContext(), message);
                }
            }
        });
    }
}
