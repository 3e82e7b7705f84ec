/*
 * Asks for a phone number before a payment. It prefills the number saved under REGISTERPHONE and
 * checks the typed number. It then stores the number on the user info and calls the
 * ConfirmListener, which MainFragment uses to run payAfterSmsBind. Cancel only closes the dialog,
 * so no payment follows. Any touch hides the soft keyboard.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.SdkActivityHolder;

public class SmsRechargeDialog extends Dialog {
    private ConfirmListener confirmListener;

    /**
     * Outside touches do not close it, so a stray tap beside the dialog cannot dismiss it.
     */
    public SmsRechargeDialog(Context context, ConfirmListener confirmListener) {
        super(context, ResourceUtils.getStyleId("m4399ConfirmTheme"));
        this.confirmListener = confirmListener;
        setCanceledOnTouchOutside(false);
    }

    /**
     * Each ACTION_DOWN first hides the keyboard of the focused view, then dispatches as usual, so
     * taps still reach the buttons.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            InputMethodManager manager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null && v != null) {
                manager.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("m4399_rec_dialog_wo_h5"));
        final EditText editText = (EditText) findViewById(ResourceUtils.getId("edt_tel"));

        // The field is prefilled only when a number was saved.
        if (PreferenceManager.getDefaultSharedPreferences(OperateSession.getInstance().getContext())
                .getString("REGISTERPHONE", null) != null) {
            editText.setText(PreferenceManager.getDefaultSharedPreferences(OperateSession
                    .getInstance().getContext()).getString("REGISTERPHONE", ""));
        }

        findViewById(ResourceUtils.getId("alert_sure")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Input is trimmed, then it must be exactly 11 characters long and begin
                        // with "1". For example, "1234567890" has 10 characters and is rejected
                        // with the length toast.
                        String phone = editText.getEditableText().toString().trim();
                        // 判断长度是不是11位
                        if (phone.length() != 11) {
                            Toast.makeText(OperateSession.getInstance().getContext(),
                                    ResourceUtils.getText("m4399_ope_perfect_info_phone_length_wrong"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 判断手机号格式对不对
                        if (!phone.startsWith("1")) {
                            Toast.makeText(OperateSession.getInstance().getContext(),
                                    ResourceUtils.getText("m4399_ope_bind_phone_wrong_format"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The number is stored and the listener runs before the dialog closes.
                        SdkActivityHolder.getUserInfo().setPhone(phone);
                        confirmListener.onConfirm();
                        dismiss();
                    }
                });
        TextView dialog_cancel = (TextView) findViewById(ResourceUtils.getId("alert_cancel"));
        dialog_cancel.setText(ResourceUtils.getText("m4399_ope_cancel"));
        TextView dialog_ok = (TextView) findViewById(ResourceUtils.getId("alert_sure_tv"));
        dialog_ok.setText(ResourceUtils.getText("m4399_ope_activation_sure"));
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Called once the phone number passes validation and has been stored.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
