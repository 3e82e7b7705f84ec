/*
 * Collects a real name and an 18-character ID number in a dialog, filters both fields as the user
 * types, and submits them through an IdCardBinder once basic format checks pass. Two text watchers
 * keep the submit button enabled only while both fields hold text, and they trim or clean input
 * that breaks the character or length limits. Submitting may first go through an under-age tip
 * dialog fetched by UnderAgeFetcher; otherwise a progress dialog covers the bind call and the
 * result goes to the NameAuthSuccessListener. Cancelling may show a tip dialog whose own
 * cancellation reopens a fresh copy of this dialog, prefilled with what was typed. Views are only
 * looked up in onCreate, so the watchers, the cancel handling and the presets all depend on
 * setupViews having run.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.NameAuthInfo;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.TipInfo;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UnderAgeFetcher;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.control.anti.view.SpanClickMovementMethod;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * The dialog is registered as its own cancel listener in setupViews, so the back key and the
 * cancel button both end in onCancel.
 */
public class NameAuthenticationDialog extends Dialog implements DialogInterface.OnCancelListener {
    private TextView submitButton;
    private LimitEditText realNameEdit;
    private LimitEditText idCardEdit;
    /**
     * Receives onAuthSuccess or onCancel; every constructor returns before assigning any field
     * when this is null.
     */
    OperateCenter.NameAuthSuccessListener nameAuthListener;
    /**
     * When true, cancelling fetches a tip and may show a tip dialog instead of reporting onCancel
     * at once; the value is also handed to the under-age dialog and to any retry copy.
     */
    boolean cancelTipEnabled;
    /**
     * Stays null if the constructor returned early on a null listener; several callbacks check it
     * and stop when it is null.
     */
    Context context;
    /**
     * The two presets are set only by the package-private constructor used for retries, and
     * fillPresetInput copies them into the fields.
     */
    private String presetIdCard;
    private String presetRealName;
    NameAuthInfo textConfig;
    /**
     * Created in onCreate, so submitAuth and the under-age dialog only have a binder after the
     * dialog has been created.
     */
    private IdCardBinder authPresenter;
    /**
     * Set only by the second-level constructor; when true, an under-age dialog raised on submit is
     * registered with the session's anti-fraud handler under "second_level_dialog".
     */
    private boolean secondLevel;
    /**
     * The prefilled copy opened by RetryOnCancelListener, kept so that a second cancel of a tip
     * dialog does not open another copy while this one is showing.
     */
    NameAuthenticationDialog retryDialog;

    /**
     * Drives the submit button from the name field and keeps the name to allowed characters and a
     * display length of at most 30.
     */
    private TextWatcher realNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Enables submit only when the ID field already has text, and emptying this field
            // disables it, so the button stays disabled until both fields have text.
            if (charSequence != null && !TextUtils.isEmpty(charSequence.toString())) {
                if (!TextUtils.isEmpty(idCardEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int selectionStart = realNameEdit.getSelectionStart();
            int selectionEnd = realNameEdit.getSelectionEnd();
            String realName = editable.toString();
            // A non-empty name holding anything besides Latin letters, CJK ideographs, the
            // apostrophe or the vertical bar is run through stripMatches with a pattern matching
            // every non-CJK character, then trimmed and written back.
            if (!StringUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", realName) && !TextUtils.isEmpty(realName)) {
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                String filtered = StringUtils.stripMatches("[^\\u4E00-\\u9FA5]", realName);
                // The watcher is detached during replace; otherwise replace would call
                // afterTextChanged again from inside itself.
                realNameEdit.removeTextChangedListener(this);
                editable.replace(0, editable.length(), filtered.trim());
                // After a rewrite the old cursor no longer applies, so the cut below works back
                // from the end of the text.
                selectionStart = editable.length();
                selectionEnd = editable.length();
                realNameEdit.addTextChangedListener(this);
            }

            // An overflow of n beyond a display length of 30 removes ceil(n/2) characters ending
            // at the selection end; with n = 3 and a collapsed cursor, delIndex is the cursor
            // minus 2, so the last two typed characters go.
            int number = StringUtils.getDisplayLength(editable.toString()) - 30;
            if (number > 0) {
                int delIndex = selectionStart - (number % 2 == 0 ? number / 2 : (number / 2) + 1);

                // Math.min keeps the start inside the text after a rewrite shortened it; the text
                // is then set again and the cursor moved to the end of its trimmed length.
                editable.delete(Math.min(delIndex, editable.length()), selectionEnd);
                realNameEdit.setText(editable);
                String endNumber = editable.toString().trim();
                realNameEdit.setSelection(endNumber.length());
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    /**
     * Works like the name watcher for the ID field, with hasIdCardError doing the character
     * cleanup and a hard cap of 18 characters.
     */
    private TextWatcher idCardWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (charSequence != null && !TextUtils.isEmpty(charSequence.toString())) {
                if (!TextUtils.isEmpty(realNameEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int selectionStart = idCardEdit.getSelectionStart();
            int selectionEnd = idCardEdit.getSelectionEnd();
            // When hasIdCardError has rewritten the text to digits, the cut below counts back from
            // the end instead of from the old cursor.
            if (!TextUtils.isEmpty(editable.toString()) && hasIdCardError(editable)) {
                selectionStart = editable.length();
                selectionEnd = editable.length();
            }
            int newLength = editable.length();
            // Example: 20 characters with the cursor at the end give a remainder of 2, so the
            // characters at indexes 18 and 19 are deleted, leaving the first 18.
            final int remainder = newLength - 18;
            if (remainder > 0) {
                int endIndex = selectionStart - remainder;
                editable.delete(Math.min(endIndex, editable.length()), selectionEnd);
                idCardEdit.setText(editable);
                idCardEdit.setSelection(editable.length());
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_max"));
            }
        }
    };
    /**
     * Checks run in order: name, ID length and format, then age; the first failure shows a toast
     * and leaves the dialog open.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String realName = realNameEdit.getText().toString();
            final String idCardNumber = idCardEdit.getText().toString();
            // context stays null when the constructor returned early, so the click then does
            // nothing.
            if (context == null) {
                return;
            }

            // 中文姓名简单校验，只接受汉字
            if (!StringUtils.matches("[\u4e00-\u9fa5]+", realName)) {
                ToastUtils.show(context, ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
                return;
            }

            // 身份证格式和简单校验
            if (idCardNumber.length() < 18 || !AppUtils.isIdCardFormatValid(idCardNumber)) {
                ToastUtils.show(context, ResourceUtils.getString("m4399_ope_bind_id_series_error"));
                return;
            }

            // Applies only to a minor while the session's under-age tip flag is on; onResult
            // clears the flag, so later submits skip this and bind directly.
            if (!AppUtils.isAdult(idCardNumber) && OperateSession.getInstance().isUnderAgeTipEnabled()) {
                UnderAgeFetcher.fetch("sdk_smrz_window_ok", new UnderAgeFetcher.UnderAgeCallback() {
                    @Override
                    public void onResult(TipInfo data) {
                        // The under-age dialog receives the typed values, the binder and the
                        // listener, and this dialog is dismissed right after it is shown.
                        Dialog dialog = new UnderAgeDialog(context, cancelTipEnabled, authPresenter, nameAuthListener, realName, idCardNumber, textConfig, data);

                        if (secondLevel) {
                            OperateSession
                                    .getInstance()
                                    .getAntiFraud()
                                    .addDialog("second_level_dialog", dialog);
                        }

                        dialog.show();
                        dismiss();
                        OperateSession.getInstance().setUnderAgeTipEnabled(false);
                    }

                    @Override
                    public void onNoResult() {
                        // With no tip to show, the submission continues as if the age check had
                        // passed.
                        submitAuth(realName, idCardNumber);
                    }
                });

                // Returning here keeps the bind from starting twice; submitAuth runs later from
                // onNoResult, or not at all if a tip is shown.
                return;
            }

            submitAuth(realName, idCardNumber);
        }
    };

    /**
     * A progress dialog covers the bind call; on success the session user's ID card state goes to
     * the listener and the dialog closes, and on failure the returned message is toasted and the
     * dialog stays open.
     */
    private void submitAuth(String realName, String idCardNumber) {
        final FtnnProgressDialog progressDialog = new FtnnProgressDialog(context);
        progressDialog.show(ResourceUtils.getString("m4399_rec_on_processing"));
        authPresenter.bindId(this, realName, idCardNumber, new IdCardBinder.BindCallback() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                progressDialog.dismiss();
                // Without a context the result is dropped and the caller receives onCancel
                // instead.
                if (context == null) {
                    if (nameAuthListener != null) {
                        nameAuthListener.onCancel();
                    }

                    return;
                }

                if (isSuccess) {
                    // The listener is non-null here because the constructors set it before context
                    // and return early when it is null.
                    nameAuthListener.onAuthSuccess(OperateSession.getInstance().getUserInfo().getIdcardState());
                    dismiss();
                } else {
                    ToastUtils.show(context, message);
                }
            }
        });
    }

    // 检查身份证号码错误
    private boolean hasIdCardError(Editable idNumberString) {
        // Returns true when the text was rewritten: lengths 1 to 17 must be all digits, length 18
        // needs 17 digits and then a digit or X/x, length 0 passes, and anything longer always
        // counts as an error.
        boolean needUpdate = false;

        if (idNumberString.length() > 0 && idNumberString.length() <= 17) {
            if (!StringUtils.matches("[0-9]+", idNumberString.toString())) {
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                needUpdate = true;
            }

        } else if (idNumberString.length() == 18) {
            String firstSeveral = idNumberString.toString().substring(0, 17);
            if (!StringUtils.matches("[0-9]+", firstSeveral)) {
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                needUpdate = true;
            } else {
                String last = idNumberString.toString().substring(17, 18);
                if (!StringUtils.matches("[0-9|X|x]", last)) {
                    ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                    needUpdate = true;
                }
            }

        } else if (idNumberString.length() <= 18) {
            // Only an empty field reaches this branch, since lengths 1 to 18 are handled above.
            return false;
        } else {
            // Text longer than 18 is always rewritten, and the watcher then cuts the excess.
            needUpdate = true;
        }

        if (needUpdate) {
            // The field is replaced with the stripMatches result for the non-digit pattern, with
            // the watcher detached so this check does not re-enter itself.
            String fixed = StringUtils.stripMatches("[^\\d]", idNumberString.toString());
            idCardEdit.removeTextChangedListener(idCardWatcher);
            idNumberString.replace(0, idNumberString.length(), fixed.trim());
            idCardEdit.addTextChangedListener(idCardWatcher);
        }

        return needUpdate;
    }

    /**
     * 取消后重新打开弹窗时使用的构造函数，带预填的姓名和身份证号
     *
     * @param context           the context in which the dialog should run.
     * @param cancelTipEnabled  whether a tip is shown when the dialog is cancelled.
     * @param nameAuthListener  the listener for name auth.
     * @param realName          the real name to fill edit text.
     * @param identityCardNo    the id number to fill edit text.
     * @param nameAuthViewStyle the text configs
     */
    NameAuthenticationDialog(Context context,
                             boolean cancelTipEnabled,
                             OperateCenter.NameAuthSuccessListener nameAuthListener,
                             String realName,
                             String identityCardNo,
                             NameAuthInfo nameAuthViewStyle) {
        // Used by RetryOnCancelListener; unlike the public constructors it leaves the listener
        // registered with the session untouched.
        super(context, ResourceUtils.getStyleId("m4399NameAuthDialogTheme"));
        if (nameAuthListener == null) {
            return;
        }
        this.nameAuthListener = nameAuthListener;
        this.context = context;
        this.presetRealName = realName;
        this.presetIdCard = identityCardNo;
        this.textConfig = nameAuthViewStyle;
        this.cancelTipEnabled = cancelTipEnabled;
        secondLevel = false;
    }

    public NameAuthenticationDialog(Context context, boolean cancelTipEnabled, OperateCenter.NameAuthSuccessListener nameAuthListener,
                                    NameAuthInfo nameAuthViewStyle) {
        super(context, ResourceUtils.getStyleId("m4399NameAuthDialogTheme"));
        if (nameAuthListener == null) {
            return;
        }
        this.nameAuthListener = nameAuthListener;
        this.context = context;
        this.cancelTipEnabled = cancelTipEnabled;
        this.textConfig = nameAuthViewStyle;
        secondLevel = false;

        // Registers the listener with the session, whereas the second-level constructor clears it.
        OperateSession.getInstance().setNameAuthListener(nameAuthListener);
    }

    /**
     * 用于二级防沉迷时候的构造函数
     *
     * @param context           the context in which the dialog should run.
     * @param cancelTipEnabled  whether a tip is shown when the dialog is cancelled.
     * @param secondLevel       whether is opened in second level
     * @param nameAuthListener  the listener for name auth.
     * @param nameAuthViewStyle the text configs
     */
    public NameAuthenticationDialog(Context context, boolean cancelTipEnabled, boolean secondLevel,
                                    OperateCenter.NameAuthSuccessListener nameAuthListener,
                                    NameAuthInfo nameAuthViewStyle) {
        super(context, ResourceUtils.getStyleId("m4399NameAuthDialogTheme"));
        if (nameAuthListener == null) {
            return;
        }
        this.nameAuthListener = nameAuthListener;
        this.context = context;
        this.cancelTipEnabled = cancelTipEnabled;
        this.textConfig = nameAuthViewStyle;
        this.secondLevel = secondLevel;

        // Second-level dialogs clear the session's listener instead of registering this one.
        OperateSession.getInstance().setNameAuthListener(null);
    }

    // 监听返回键取消窗口
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Back is consumed on both down and up, and cancel runs only on up, so one press cancels
        // once.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                cancel();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports onCancel straight away when the tip is turned off or when onCreate never built
        // the views.
        if (!cancelTipEnabled || context == null || realNameEdit == null || realNameEdit.getText() == null
                || idCardEdit == null || idCardEdit.getText() == null) {
            if (nameAuthListener != null) {
                nameAuthListener.onCancel();
            }
            return;
        }
        // The dialog is dismissed before the fetch, and the typed values travel in the callback so
        // a retry copy can be prefilled.
        dismiss();
        String realName = realNameEdit.getText().toString();
        String idNumber = idCardEdit.getText().toString();
        UnderAgeFetcher.fetch("sdk_smrz_window_cancle", new CancelTipCallback(this, realName, idNumber));
    }

    /**
     * Holds the cancelled dialog and its typed values until the cancel tip arrives; if no tip
     * comes back, the listener gets onCancel.
     */
    private class CancelTipCallback implements UnderAgeFetcher.UnderAgeCallback {
        final NameAuthenticationDialog dialog;
        final String realName;
        final String idCard;

        CancelTipCallback(NameAuthenticationDialog dialog, String realName, String idCard) {
            this.dialog = dialog;
            this.realName = realName;
            this.idCard = idCard;
        }

        @Override
        public void onResult(TipInfo data) {

            // Cancelling this tip dialog reopens authentication through RetryOnCancelListener.
            Dialog dialog = new UnPerfectTipDialog(this.dialog.context, data, this.dialog.nameAuthListener);
            dialog.setOnCancelListener(
                    new RetryOnCancelListener(this)
            );
            dialog.show();
        }

        @Override
        public void onNoResult() {
            if (this.dialog.nameAuthListener != null) {
                this.dialog.nameAuthListener.onCancel();
            }
        }

        private class RetryOnCancelListener implements OnCancelListener {
            final CancelTipCallback callback;

            RetryOnCancelListener(CancelTipCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                // Does nothing without a context, or while a retry copy from this same dialog is
                // still showing, so repeated cancels do not stack copies.
                if (callback.dialog.context == null || (callback.dialog.retryDialog != null && callback.dialog.retryDialog.isShowing())) {
                    return;
                }
                // The copy is built with the package-private constructor, so it starts with the
                // typed name and ID, and its own cancel can start this cycle again if the tip is
                // enabled.
                callback.dialog.retryDialog = new NameAuthenticationDialog(callback.dialog.context, callback.dialog.cancelTipEnabled, callback.dialog.nameAuthListener, callback.realName, callback.idCard, callback.dialog.textConfig);
                callback.dialog.retryDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside touches do not cancel, so cancelling goes through the back key or the cancel
        // button.
        setCanceledOnTouchOutside(false);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_name_authentication"));
        // The binder is created before setupViews, so it exists before any click can reach
        // submitAuth.
        authPresenter = new IdCardBinder();
        setupViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The size is reapplied on each focus change, once the window exists.
        updateWindowSize();
    }

    // 如果调用者提供了默认的姓名和身份证号，则补充填写到表单中
    private void fillPresetInput() {
        // Runs after the watchers are attached, so presets go through the same filtering and, when
        // both are present, enable submit.
        if (!TextUtils.isEmpty(presetRealName)) {
            realNameEdit.setText(presetRealName);
            int realNameSelection = realNameEdit.getText() != null ? realNameEdit.getText().toString().length() : 0;
            realNameEdit.setSelection(realNameSelection);
        }

        if (!TextUtils.isEmpty(presetIdCard)) {
            idCardEdit.setText(presetIdCard);
            int idCardSelection = idCardEdit.getText() != null ? idCardEdit.getText().toString().length() : 0;
            idCardEdit.setSelection(idCardSelection);
        }
    }

    /**
     * 填充文本，根据横竖屏设置调整
     */
    @SuppressLint("SetTextI18n")
    private void fillTexts() {
        UserInfo userInfo = OperateSession.getInstance().getUserInfo();
        // Users already marked as ID-checked get the verified variant of the tip text.
        String verifiedSuccessDetail = !userInfo.isIdCheckedReal() ? textConfig.getAuthTip().getText() : textConfig.getAuthTip().getVerifiedText();
        String normalLink = textConfig.getAuthTip().getLinkText();
        String boldLink = textConfig.getAuthTip().getBoldLinkText();

        TextView realNameHintText = (TextView) findViewById(ResourceUtils.getViewId("m4399_ioe_id_tv_bind_realname"));
        TextView idNumberHintText = (TextView) findViewById(ResourceUtils.getViewId("m4399_ioe_id_tv_bind_id"));

        int orientation = OperateCenter.getInstance().getConfig().getOrientation();
        // Orientation values 1 and 7 get the real-name label padded with two ideographic spaces;
        // any other value shows the label as is.
        if (orientation != 1 && orientation != 7) {
            realNameHintText.setText(textConfig.getRealNameLabel());
        } else {
            realNameHintText.setText(textConfig.getRealNameLabel() + "\u3000\u3000");
        }
        idNumberHintText.setText(textConfig.getIdCardLabel());
        submitButton.setText(textConfig.getSubmitButton().getText());
        TextView cancelTextView = (TextView) findViewById(ResourceUtils.getViewId("id_bind_cancel"));
        cancelTextView.setText(textConfig.getCancelButton().getText());

        // 设置认证信息
        TextView tipTextView = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_tip"));
        setupTipText(tipTextView, verifiedSuccessDetail, boldLink, normalLink);

        // 海外入口按钮，没有文案时隐藏
        TextView foreignButton = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_foreign"));
        // The foreign entry button is hidden when the config gives it no link text.
        foreignButton.setVisibility(TextUtils.isEmpty(textConfig.getForeignEntry().getLinkText()) ? View.GONE : View.VISIBLE);
        foreignButton.setText(textConfig.getForeignEntry().getLinkText());
        foreignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OperateSession operateSession = OperateSession.getInstance();
                UserInfo userInfo = operateSession.getUserInfo();
                // The entry URL is a format string from the text config, filled with the uid, the
                // access token and the game id in that order.
                String url = String.format(textConfig.getForeignEntry().getUrl(),
                        userInfo.getUid(), userInfo.getAccessToken(), operateSession.getGameInfo().getGameId());
                AccountCenterNavigator.openForeignPage(getContext(), url);
            }
        });
    }

    /**
     * The order matters: submitButton must be found before fillTexts and fillPresetInput, because
     * fillTexts sets its text and the watchers that presets trigger call setEnabled on it.
     */
    private void setupViews() {
        // 设置提示信息
        AlignTextView tipTitle = (AlignTextView) findViewById(ResourceUtils.getViewId("id_bind_tip_title"));
        AlignTextView tipText = (AlignTextView) findViewById(ResourceUtils.getViewId("id_bind_tip_text"));
        tipText.setPaddingVertical(12.0F);
        tipText.setPaddingHorizontal(12.0F);
        styleTipView(tipText, ResourceUtils.getColorId("m4399_ope_coupon_des"), 3, 14, textConfig.getTipText());
        styleTipView(tipTitle, ResourceUtils.getColorId("m4399_ope_bind_title_black"), 6, 16, textConfig.getTipTitle());

        realNameEdit = (LimitEditText) findViewById(ResourceUtils.getViewId("id_bind_realname"));
        idCardEdit = (LimitEditText) findViewById(ResourceUtils.getViewId("id_bind_identify"));
        realNameEdit.setLimitType(1);
        idCardEdit.setLimitType(2);
        realNameEdit.addTextChangedListener(realNameWatcher);
        idCardEdit.addTextChangedListener(idCardWatcher);

        UserInfo userInfo = OperateSession.getInstance().getUserInfo();
        boolean nameChecked = userInfo.isIdCheckedReal();
        realNameEdit.setHint(!nameChecked ? textConfig.getRealNameHint().getText() : textConfig.getRealNameHint().getVerifiedText());
        idCardEdit.setHint(!nameChecked ? textConfig.getIdCardHint().getText() : textConfig.getIdCardHint().getVerifiedText());
        submitButton = (TextView) findViewById(ResourceUtils.getViewId("id_bind_submit"));
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(submitClickListener);

        fillTexts();
        bindCancelButton();

        scrollTipToBottom();
        fillPresetInput();
        setOnCancelListener(this);
    }

    private void bindCancelButton() {
        // Uses cancel rather than dismiss so that the cancel-tip flow in onCancel runs.
        View unBindCancelView = findViewById(ResourceUtils.getViewId("id_bind_cancel"));
        unBindCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NameAuthenticationDialog.this.cancel();
            }
        });
    }

    // 按照给定的横竖屏参数设置弹窗的尺寸，确保对应的尺寸正确适配对应横屏占比
    private void updateWindowSize() {
        if (getWindow() != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Orientation values other than 1 and 7 take the 560 width dimension and 1 and 7 take
            // the 304 one; the height always wraps content.
            if (OperateCenter.getInstance().getConfig().getOrientation() != 1
                    && OperateCenter.getInstance().getConfig().getOrientation() != 7) {
                params.width = OperateSession.getInstance().getContext().getResources()
                        .getDimensionPixelSize(ResourceUtils.getIdentifier("m4399_ope_dialog_width_560", "dimen"));
            } else {
                params.width = OperateSession.getInstance().getContext().getResources()
                        .getDimensionPixelSize(ResourceUtils.getIdentifier("m4399_ope_dialog_width_304", "dimen"));
            }
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    // 统一控制认证弹窗提示 TextView 的样式
    private void styleTipView(AlignTextView tipTitle, int color, int lineSpacing, int textSize, String content) {
        // The colour is resolved through the session context's resources, not the dialog's.
        tipTitle.setTextColor(OperateSession.getInstance().getContext().getResources().getColor(color));
        tipTitle.setLineSpacing(lineSpacing);
        tipTitle.setTextSize(textSize);
        tipTitle.setText(content);
    }

    // 将提示文本滚动到底部显示
    private void scrollTipToBottom() {
        final ScrollView scrollView = (ScrollView) findViewById(ResourceUtils.getViewId("m4399_ope_id_scroll_tip_text"));
        // Posted so that the scroll runs after layout, when the scroll view knows its content
        // height.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    // 将可能带有链接的提示信息显示到弹窗中
    private void setupTipText(TextView tipTextView, String verifySuccessDetail, String boldLink, String normalLink) {
        // An empty detail hides the view but keeps its space, because it uses INVISIBLE rather
        // than GONE.
        tipTextView.setVisibility(TextUtils.isEmpty(verifySuccessDetail) ? View.INVISIBLE : View.VISIBLE);
        if (TextUtils.isEmpty(verifySuccessDetail)) {
            return;
        }

        // Example: with detail "abXcdY", boldLink "X" and normalLink "Y", firstText is "ab" plus a
        // newline unless the device is landscape, secondText is "XcdY", and the spans cover 0–1
        // and 3–4 of secondText.
        if (!TextUtils.isEmpty(boldLink) && verifySuccessDetail.contains(boldLink)) {
            String firstText = verifySuccessDetail.substring(0, verifySuccessDetail.indexOf(boldLink));
            // This checks the device configuration, unlike fillTexts, which uses the configured
            // orientation value.
            if (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                firstText = firstText + "\n";
            }
            String secondText = verifySuccessDetail.substring(verifySuccessDetail.indexOf(boldLink));
            SpannableString spText = new SpannableString(secondText);
            applyClickSpan(boldLink, secondText, spText, firstText);
            applyClickSpan(normalLink, secondText, spText, firstText);
            setTextWithSpan(tipTextView, firstText, spText);
            tipTextView.setMovementMethod(SpanClickMovementMethod.getInstance());
        } else {
            tipTextView.setText(verifySuccessDetail);
        }
    }

    // 为文本应用可点击样式
    private void applyClickSpan(String targetChild, String content, SpannableString spText, String firstText) {
        // Only the first occurrence is spanned, and the indexes are within secondText, so the span
        // lands on the appended part; the TipClickableSpan also gets this dialog, the span bounds
        // and the plain lead text.
        if (content.contains(targetChild)) {
            int firstIndex = content.indexOf(targetChild);
            int lastIndex = firstIndex + targetChild.length();
            ClickableSpan cs = new TipClickableSpan(this, targetChild, spText, firstIndex, lastIndex, firstText);
            spText.setSpan(cs, firstIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // 设置普通文本后追加带可点击样式的文本
    final void setTextWithSpan(TextView tipTextView, String firstText, SpannableString spText) {
        // setText followed by append keeps the lead text plain and the spans on the appended part.
        tipTextView.setText(firstText);
        tipTextView.append(spText);
    }
}
