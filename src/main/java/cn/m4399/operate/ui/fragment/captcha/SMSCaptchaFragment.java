/*
 * Verifies the user with a phone number and an SMS code. The send button checks for an
 * 11-character number and opens SMSCaptchaDialog. The SmsPresenter reports through callbacks: it
 * can ask the host for a captcha, start the 60-second resend countdown, show errors, or finish the
 * host activity on success. Two text watchers keep the confirm button enabled only while the phone
 * field holds 11 characters and the code field is not empty. onDestroyView cancels the timer,
 * dialog and watchers, then tells the host to close its captcha.
 */
package cn.m4399.operate.ui.fragment.captcha;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.CaptchaView;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.SmsPresenter;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.ui.widget.captcha.SMSCaptchaDialog;

/**
 * Verifies the user by a phone number and an sms code.
 */
public class SMSCaptchaFragment extends Fragment
        implements View.OnClickListener, SMSCaptchaDialog.Listener, SmsPresenter.Callback {

    private SmsPresenter presenter;
    private CaptchaView host;

    private TextView countDownText;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button confirmButton;

    private SMSCaptchaDialog captchaDialog;

    /**
     * Seconds shown on the next tick, reset to 60 by startCountDown and decreased after each tick.
     */
    private int countDownSeconds = 60;
    /**
     * Runs for 60 000 ms with a tick every 1 000 ms. The number on screen comes from
     * countDownSeconds, not from millisUntilFinished.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String countDownTimerText = getString(
                    ResourceUtils.getStringId("m4399_ope_verify_sms_down_timer_text"),
                    countDownSeconds);
            countDownText.setText(countDownTimerText);
            // The first tick shows 60, the second 59, and so on, because the value is decreased
            // only after it is displayed.
            countDownSeconds--;
        }

        @Override
        public void onFinish() {
            // When the timer ends, the countdown text is hidden and the send button comes back so
            // a new code can be requested.
            countDownText.setVisibility(View.GONE);
            sendCodeButton.setVisibility(View.VISIBLE);
        }
    };

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, 11 digits typed with the code still empty keep confirm disabled. Typing
            // a code then enables it through codeWatcher.
            if (s.toString().length() == 11 && !codeInput.getText().toString().isEmpty()) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Mirrors phoneWatcher, so typing in either field re-checks both conditions.
            if (!s.toString().isEmpty() && phoneInput.getText().toString().length() == 11) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onAttach(android.app.Activity context) {
        this.host = (CaptchaView) context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // View ids are compared with ids looked up by resource name, so these names must match the
        // ones bindViews uses.
        if (id == ResourceUtils.getViewId("m4399_sms_verify_code_btn")) {
            sendVerifyCode();
        } else if (id == ResourceUtils.getViewId("m4399_ope_sms_verify_confirm_btn")) {
            confirmVerifyCode();
        }
    }

    /**
     * Show form view for sending captcha by sms.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View root = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_verify_sms_fragment"),
                container, false);
        bindViews(root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A non-null presenter means bindViews ran, so the timer, dialog and watchers exist and
        // can be released.
        if (this.presenter != null) {
            this.presenter.release();
            this.countDownTimer.cancel();
            this.captchaDialog.release();
            this.captchaDialog.dismiss();
            this.codeInput.removeTextChangedListener(this.codeWatcher);
            this.phoneInput.removeTextChangedListener(this.phoneWatcher);
        }
        // The host is told to close its captcha even when the views were never bound.
        this.host.closeCaptcha();
        this.host = null;
    }

    @Override
    public void onCaptchaRequired() {
        this.host.showCaptcha();
    }

    @Override
    public void onVerifySuccess() {
        this.host.finishCaptcha();
        // Tells the host that the captcha finished, then closes the whole host activity.
        this.getActivity().finish();
    }

    @Override
    public void startCountDown() {
        this.countDownText.setVisibility(View.VISIBLE);
        this.sendCodeButton.setVisibility(View.GONE);
        // Resets the number and cancels any running timer, so a resend counts down again from 60
        // instead of going on from the old value.
        this.countDownSeconds = 60;
        this.countDownTimer.cancel();
        this.countDownTimer.start();
    }

    @Override
    public void onCountDownEnd() {

    }

    @Override
    public void onError(String msg) {
        // Errors from the presenter are only shown as a toast, and the form stays as it is.
        ToastUtils.show(this.getActivity(), msg);
    }

    @Override
    public void onFailure() {
        this.host.closeCaptcha();
    }

    private void bindViews(View root) {
        this.phoneInput = root.findViewById(ResourceUtils.getViewId("m4399_sms_verify_phone_number"));
        this.codeInput = root.findViewById(ResourceUtils.getViewId("m4399_sms_verify_sms_code"));
        this.sendCodeButton = root.findViewById(ResourceUtils.getViewId("m4399_sms_verify_code_btn"));
        this.confirmButton = root.findViewById(ResourceUtils.getViewId("m4399_ope_sms_verify_confirm_btn"));
        this.countDownText =
                root.findViewById(ResourceUtils.getViewId("m4399_sms_verify_down_timer_text"));

        // The dialog is created here, so it exists only when the views were bound.
        this.captchaDialog = new SMSCaptchaDialog(this.getActivity());

        this.presenter = new SmsPresenter(this);

        // phone input
        InputFilter[] phoneFilters = {new InputFilter.LengthFilter(11)};
        // The length filter stops input at 11 characters, so the length checks fail only for
        // shorter numbers.
        this.phoneInput.setFilters(phoneFilters);
        this.phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.phoneInput.addTextChangedListener(this.phoneWatcher);

        // message input
        InputFilter[] codeFilters = {new InputFilter.LengthFilter(6)};
        // Codes are capped at 6 characters, but confirm only requires the code to be non-empty.
        this.codeInput.setFilters(codeFilters);
        this.codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.codeInput.addTextChangedListener(this.codeWatcher);

        this.sendCodeButton.setOnClickListener(this);
        this.captchaDialog.setListener(this);
        this.confirmButton.setOnClickListener(this);
    }

    private void sendVerifyCode() {
        String phoneNum = phoneInput.getText().toString();

        // For example, a 10-digit number shows the phone error toast and the dialog does not open.
        if (phoneNum.length() != 11) {
            ToastUtils.show(this.getActivity(),
                    ResourceUtils.getText("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        // The dialog opens first and then receives the number, so it needs a valid 11-character
        // phone.
        this.captchaDialog.show();
        this.captchaDialog.setPhoneNumber(phoneNum);
    }

    private void confirmVerifyCode() {
        String smsCode = codeInput.getText().toString();
        String phoneNum = phoneInput.getText().toString();

        if (phoneNum.length() != 11) {
            ToastUtils.show(this.getActivity(),
                    ResourceUtils.getText("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        // Codes shorter than 6 characters still pass, because only an empty code is rejected here.
        if (smsCode.isEmpty()) {
            ToastUtils.show(this.getActivity(),
                    ResourceUtils.getText("m4399_ope_verify_sms_code_err_text"));
            return;
        }

        // The code is passed before the phone number.
        this.presenter.confirmCode(smsCode, phoneNum);
    }
}
