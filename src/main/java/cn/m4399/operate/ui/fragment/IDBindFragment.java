/*
 * Runs the real-name and ID-card binding form. Two watchers enable submit only when both fields
 * are non-empty, and they rewrite or trim what is typed. The submit listener passes the entered
 * text to `IdCardBinder.bindId` while the inputs are locked. Its callback unlocks the form, then
 * closes the activity or shows the returned message. The second button either cancels or starts an
 * account switch, depending on the `show_cancel` argument. The float ball is reloaded whenever the
 * fragment is destroyed.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.accountcenter.AccountCenterManager;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.SureButtonView;
import cn.m4399.operate.ToastUtils;

public class IDBindFragment extends Fragment {

    private LimitEditText realNameInput;
    private LimitEditText identifyInput;
    private Button switchAccountButton;
    private SureButtonView submitButton;
    private RelativeLayout delRealNameLayout;
    private RelativeLayout delIdentifyLayout;
    /**
     * Created once per view; its callback reads the fragment's activity, so results that arrive
     * after detachment are dropped there.
     */
    private IdCardBinder controller;

    private String realName;
    private String identifyNumber;
    /**
     * From the `show_cancel` argument: true turns the switch-account button into a plain cancel
     * that only finishes the activity.
     */
    private boolean showCancel;
    /**
     * From the `should_activate` argument, default true: after a successful bind, an unactivated
     * user is sent to the account center only when this is set.
     */
    private boolean shouldActivate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Layout and view ids are looked up by name through `ResourceUtils` rather than generated
        // R constants, so renaming a resource breaks lookup only at runtime.
        View rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_id_bind_fragment"), container, false);

        realNameInput = (LimitEditText) rootView.findViewById(ResourceUtils.getId("id_bind_realname"));
        identifyInput = (LimitEditText) rootView.findViewById(ResourceUtils.getId("id_bind_identify"));
        submitButton = (SureButtonView) rootView.findViewById(ResourceUtils.getId("id_bind_submit"));
        switchAccountButton = (Button) rootView.findViewById(ResourceUtils.getId("id_bind_switch_account"));
        delRealNameLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("id_bind_del_realname"));
        delIdentifyLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("id_bind_del_identify"));
        controller = new IdCardBinder();
        submitButton.setButtonText(ResourceUtils.getString("m4399_ope_bind_sure"));
        // Stays disabled until both watchers see non-empty text in their fields.
        submitButton.setEnabled(false);
        realNameInput.setLimitType(1);
        identifyInput.setLimitType(2);

        // `getArguments()` must be non-null here, so callers have to supply a `Bundle` even when
        // both flags use their defaults.
        showCancel = getArguments().getBoolean("show_cancel", false);
        shouldActivate = getArguments().getBoolean("should_activate", true);
        if (showCancel) {
            switchAccountButton.setText(ResourceUtils.getString("m4399_ope_cancel"));
        }
        bindListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reloaded on every destroy, whether the bind succeeded, failed or was cancelled.
        OperateSession.getInstance().getFloatBall().reload();
    }

    /**
     * `enableInputs` and `disableInputs` are a pair bracketing an in-flight request; only
     * clickability of the buttons changes, so their enabled look is left alone.
     */
    private void enableInputs() {
        realNameInput.setEnabled(true);
        identifyInput.setEnabled(true);
        submitButton.setClickable(true);
        switchAccountButton.setClickable(true);
    }

    private void disableInputs() {
        realNameInput.setEnabled(false);
        identifyInput.setEnabled(false);
        submitButton.setClickable(false);
        switchAccountButton.setClickable(false);
    }

    private void bindListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                realName = realNameInput.getText().toString();
                identifyNumber = identifyInput.getText().toString();

                // The loading state and locked inputs stop a second submit or an account switch
                // while `bindId` is pending.
                submitButton.showLoading();
                disableInputs();
                controller.bindId(null, realName, identifyNumber, new IdCardBinder.BindCallback() {
                    @Override
                    public void onResult(boolean binded, String msg) {
                        // The result may arrive after the fragment is detached; returning early
                        // avoids touching a null activity.
                        if (getActivity() == null) {
                            return;
                        }
                        submitButton.hideLoading();
                        enableInputs();
                        if (binded) {
                            ToastUtils.show(getActivity(),
                                    ResourceUtils.getString("m4399_ope_bind_id_success"));

                            // `finish()` only schedules teardown, so `getActivity()` on the
                            // following lines still returns the same activity.
                            getActivity().finish();
                            UserInfo userInfo = OperateSession.getInstance().getUserInfo();
                            if (shouldActivate && !userInfo.isActivated()) {
                                AccountCenterNavigator.openAccountCenter(getActivity());
                            } else {
                                // Only a VIP state of 2 marks the session ready and refreshes the
                                // float ball; any other state leaves both untouched.
                                if (userInfo.getVipState() == 2) {
                                    OperateSession.getInstance().setReady(true);
                                    OperateSession.getInstance().getFloatBall().reload();
                                }
                            }
                        } else {
                            ToastUtils.show(getActivity(), msg);
                        }
                    }
                });
            }
        });

        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showCancel) {
                    getActivity().finish();

                } else {
                    // Blocks repeated taps until `onLoginFinished` re-enables the button, whether
                    // the switch succeeded or failed.
                    switchAccountButton.setClickable(false);

                    // Uses the session's activity rather than this fragment's, because the
                    // fragment's activity is finished on success.
                    OperateCenter.getInstance().switchAccount(OperateSession
                            .getInstance().getActivity(), new OperateCenter.OnLoginFinishedListener() {
                        @Override
                        public void onLoginFinished(boolean success, int code, User user) {
                            switchAccountButton.setClickable(true);

                            if (success) {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                                OperateSession.getInstance().getAntiFraud().restartTimer();

                                OperateCenter.OnInitGloabListener onInitGloabListener =
                                        OperateCenter.getInstance().getOnInitGloabListener();
                                if (null != onInitGloabListener) {
                                    onInitGloabListener.onSwitchUserAccountFinished(false, user);
                                }

                            } else {
                                // On a failed switch the previous user info is restored from its
                                // backup and the account center is flagged as quitting.
                                OperateSession.getInstance().getUserInfo().restoreFromBackup();
                                AccountCenterManager.setQuitting(true);
                            }
                        }
                    });
                }
            }
        });

        realNameInput.addTextChangedListener(realNameWatcher);
        identifyInput.addTextChangedListener(identifyWatcher);
        delRealNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realNameInput.setText("");
            }
        });
        delIdentifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                identifyInput.setText("");
            }
        });
    }

    /**
     * Each watcher keeps the selection captured at the start of `afterTextChanged`, so the length
     * trim can cut relative to the cursor.
     */
    private TextWatcher realNameWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Submit is enabled only when both fields are non-empty; clearing either field
            // disables it again.
            if (charSequence == null || TextUtils.isEmpty(charSequence.toString())) {
                delRealNameLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            } else {
                delRealNameLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(identifyInput.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            selectionStart = realNameInput.getSelectionStart();
            selectionEnd = realNameInput.getSelectionEnd();

            String name = editable.toString();

            // special chars
            if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", name)
                    && !TextUtils.isEmpty(name)) {
                ToastUtils.show(getActivity(),
                        ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                // The replacement keeps only characters in the CJK range, and the cursor moves to
                // the end.
                String newName = StringUtils.removeAll(
                        "[^\\u4E00-\\u9FA5]", name);
                // Detaching the watcher around `replace` stops the edit from re-entering
                // `afterTextChanged` recursively.
                realNameInput.removeTextChangedListener(this);
                editable.replace(0, editable.length(), newName.trim());
                selectionStart = editable.length();
                selectionEnd = editable.length();
                realNameInput.addTextChangedListener(this);
            }

            // the length limit
            int exLength = StringUtils.countLength(editable.toString()) - 30;
            if (exLength > 0) {
                // Deletes ceil(excess/2) characters before the cursor. For example, an excess of 3
                // with the cursor at 32 gives index 30, and the range [30, 32) is removed.
                int index = selectionStart - (exLength % 2 == 0 ? exLength / 2
                        : exLength / 2 + 1);
                // Clamped so `delete` never starts past the end of the text after the
                // special-character rewrite shortened it.
                index = index <= editable.length() ? index : editable.length();
                editable.delete(index, selectionEnd);
                realNameInput.setText(editable);
                String newText = editable.toString().trim();
                realNameInput.setSelection(newText.length());
                ToastUtils.show(getActivity(),
                        ResourceUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    /**
     * Mirrors `realNameWatcher` for the ID number, but counts plain characters against a limit of
     * 18.
     */
    private TextWatcher identifyWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (charSequence == null || TextUtils.isEmpty(charSequence.toString())) {
                delIdentifyLayout.setVisibility(View.GONE);
                submitButton.setEnabled(false);
            } else {
                delIdentifyLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(realNameInput.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            selectionStart = identifyInput.getSelectionStart();
            selectionEnd = identifyInput.getSelectionEnd();
            // validate the characters
            if (!TextUtils.isEmpty(editable.toString())) {
                // A `true` result means the text was rewritten to digits, so the cursor positions
                // are moved to its end.
                if (validateIdentify(editable)) {
                    selectionStart = editable.length();
                    selectionEnd = editable.length();
                }
            }
            // restrict the length
            int exLength = editable.length() - 18;
            if (exLength > 0) {
                // Removes exactly the excess before the cursor. For example, 20 characters with
                // the cursor at 20 delete [18, 20).
                int index = selectionStart - exLength;
                index = index <= editable.length() ? index : editable.length();
                editable.delete(index, selectionEnd);
                identifyInput.setText(editable);
                identifyInput.setSelection(editable.length());
                ToastUtils.show(getActivity(),
                        ResourceUtils.getString("m4399_ope_bind_id_card_max"));
            }
        }
    };

    /**
     * The first 17 characters must be digits; position 18 may also be X or x. Any violation, or
     * any length above 18, strips every non-digit and returns `true`. An empty field returns
     * `false` without checks.
     */
    private boolean validateIdentify(Editable editable) {
        boolean clearIdentity = false;
        if (editable.length() > 0 && editable.length() <= 17) {
            if (!StringUtils.matches("[0-9]+", editable.toString())) {
                ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                clearIdentity = true;
            }
        } else if (editable.length() == 18) {
            if (!StringUtils.matches("[0-9]+",
                    editable.toString().substring(0, 17))) {
                ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                clearIdentity = true;
            } else if (!StringUtils.matches("[0-9|X|x]",
                    editable.toString().substring(17, 18))) {
                ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                clearIdentity = true;
            }
        } else if (editable.length() <= 18) {
            return false;
        } else {
            clearIdentity = true;
        }
        if (clearIdentity) {
            String newIdentity = StringUtils.removeAll(
                    "[^\\d]", editable.toString());
            // `identifyWatcher` is detached during the rewrite for the same re-entry reason as in
            // the name watcher.
            identifyInput.removeTextChangedListener(identifyWatcher);
            editable.replace(0, editable.length(), newIdentity.trim());
            identifyInput.addTextChangedListener(identifyWatcher);
        }
        return clearIdentity;
    }
}
