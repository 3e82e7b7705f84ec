/*
 * Full-screen dialog that puts an image code in front of an SMS request. Each show clears the
 * input and loads a fresh picture through PhoneBindManager, tapping the picture reloads it, and
 * the send button submits the phone number with the typed code. The result picks the listener
 * call: a countdown on success, none on failure. After release, results are ignored.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.PhoneBindManager;
import cn.m4399.operate.ui.widget.PicCodeView;

/**
 * 发送短信验证码前的图形验证：填对图形码后向手机号发送短信
 */
public class SMSCaptchaDialog extends Dialog {

    public interface Listener {
        /** 短信已发出，开始倒计时 */
        void startCountDown();

        /** 短信未发出，无需倒计时 */
        void onCountDownEnd();
    }

    /**
     * One manager serves both the picture loads and the SMS request.
     */
    private final PhoneBindManager manager = new PhoneBindManager();
    private Listener listener;
    /**
     * Has to be set through setPhoneNumber before send is tapped, since it is passed on as it
     * stands.
     */
    private String phoneNumber;
    private PicCodeView picCodeView;
    private EditText codeInput;
    private boolean released;

    public SMSCaptchaDialog(Context context) {
        super(context, ResourceUtils.getStyleId("m4399FullscreenTheme"));
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_sms_captcha"));
        picCodeView = (PicCodeView) findViewById(ResourceUtils.getViewId("m4399_ope_id_pic_code"));
        codeInput = (EditText) findViewById(ResourceUtils.getViewId("m4399_ope_id_et_pic_code"));
        picCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picCodeView.loadPicCode(manager);
            }
        });
        findViewById(ResourceUtils.getViewId("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ResourceUtils.getViewId("m4399_ope_id_btn_send_sms")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void show() {
        super.show();
        codeInput.setText("");
        // A new picture loads on every show, so an earlier code is not shown again.
        picCodeView.loadPicCode(manager);
    }

    public void release() {
        // The request callback checks this flag, so a result that arrives after release shows
        // nothing and calls no listener.
        released = true;
        listener = null;
    }

    private void sendSms() {
        manager.requestSmsCode(phoneNumber, codeInput.getText().toString(), new PhoneBindManager.SmsCodeCallback() {
            @Override
            public void onSmsResult(boolean success, String msg) {
                if (released) {
                    return;
                }
                // The server message is shown for both outcomes.
                ToastUtils.show(getContext(), msg);
                if (success) {
                    dismiss();
                    if (listener != null) {
                        listener.startCountDown();
                    }
                } else {
                    // On failure a new picture is loaded for the next attempt, and the dialog
                    // stays open.
                    picCodeView.loadPicCode(manager);
                    if (listener != null) {
                        listener.onCountDownEnd();
                    }
                }
            }
        });
    }
}
