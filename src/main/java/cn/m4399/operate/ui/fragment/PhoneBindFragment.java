/*
 * One PhoneBindManager is shared by the picture-code view, the SMS button and the submit button. A
 * picture code loads when the view is created and on each tap. Sending an SMS takes the phone
 * number and picture code, and a fresh picture code loads when the countdown ends. Submit binds
 * with the phone number and SMS code. Close reports a cancel and finishes the activity, and
 * onDestroyView stops the countdown.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.PhoneBindManager;
import cn.m4399.operate.ui.widget.PicCodeView;
import cn.m4399.operate.ui.widget.SendSmsButton;

/**
 * 绑定手机页：手机号 + 图片验证码获取短信验证码，再凭短信验证码绑定；关闭即取消绑定
 */
public class PhoneBindFragment extends Fragment {

    /**
     * It is created with the fragment, not the view, so the same manager is kept if the view is
     * rebuilt.
     */
    private final PhoneBindManager manager = new PhoneBindManager();
    private EditText phoneInput;
    private EditText picCodeInput;
    private EditText smsCodeInput;
    private PicCodeView picCodeView;
    private SendSmsButton sendSmsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_phone_bind_fragment"), container, false);
        phoneInput = (EditText) rootView.findViewById(ResourceUtils.getId("phone_bind_phone"));
        picCodeInput = (EditText) rootView.findViewById(ResourceUtils.getId("phone_bind_pic_code"));
        smsCodeInput = (EditText) rootView.findViewById(ResourceUtils.getId("phone_bind_sms_code"));
        picCodeView = (PicCodeView) rootView.findViewById(ResourceUtils.getId("phone_bind_pic_code_view"));
        sendSmsButton = (SendSmsButton) rootView.findViewById(ResourceUtils.getId("phone_bind_send_sms"));

        picCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picCodeView.loadPicCode(manager);
            }
        });
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are read at click time as raw text; checking them is left to sendSms.
                sendSmsButton.sendSms(manager, phoneInput.getText().toString(), picCodeInput.getText().toString(),
                        new SendSmsButton.CountdownListener() {
                            @Override
                            public void onCountdownFinished() {
                                // 图片验证码已用过，换一张
                                picCodeView.loadPicCode(manager);
                            }
                        });
            }
        });
        rootView.findViewById(ResourceUtils.getId("phone_bind_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.bindPhone(phoneInput.getText().toString(), smsCodeInput.getText().toString(),
                        new PhoneBindManager.BindPhoneCallback() {
                            @Override
                            public void onBindResult(boolean success, String msg) {
                                // The callback may arrive after the fragment has detached; the
                                // result is then dropped without a toast.
                                if (getActivity() == null) {
                                    return;
                                }
                                ToastUtils.show(getActivity(), msg);
                                // On failure the page stays open with the message, so the user can
                                // correct the input and submit again.
                                if (success) {
                                    getActivity().finish();
                                }
                            }
                        });
            }
        });
        rootView.findViewById(ResourceUtils.getId("phone_bind_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel is reported before the activity finishes.
                PhoneBindManager.onPhoneBindCancel();
                getActivity().finish();
            }
        });
        // One picture code is loaded for each view creation, without waiting for a tap.
        picCodeView.loadPicCode(manager);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the countdown here keeps onCountdownFinished from reloading a picture code into
        // a view that is gone.
        sendSmsButton.stopCountdown();
    }
}
