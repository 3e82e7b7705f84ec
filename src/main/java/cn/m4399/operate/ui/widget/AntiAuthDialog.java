/*
 * Presents a non-cancellable real-name verification dialog. Its labels, links, tips and visibility
 * come from a PageConfig, and its external click handlers come from a Builder. onCreate inflates
 * the layout, and initViews fills and wires it. The dialog itself watches both inputs to enable
 * the commit button and handles the commit click. A commit validates the name and ID number
 * locally. It then either submits through submitAuth or, for an ID not judged adult while the
 * under-age tip is enabled, dismisses itself and defers to UnderAgeFetcher with an
 * AuthSubmitCallback.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UnderAgeFetcher;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.control.accountcenter.IdCardBinder;
import cn.m4399.operate.control.anti.AntiAddictionController;
import cn.m4399.operate.control.anti.view.SpanClickMovementMethod;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

public class AntiAuthDialog extends Dialog implements TextWatcher, View.OnClickListener {
    /**
     * Both fields are package-visible and are read by RetryOnClickListener through
     * AuthSubmitCallback to recreate this dialog with the same config and handlers.
     */
    PageConfig authInfo;
    Builder builder;
    private TextView commitButton;
    private LimitEditText nameInput;
    private LimitEditText idInput;

    public AntiAuthDialog(Context context, PageConfig pageConfig, Builder builder) {
        super(context, ResourceUtils.style("m4399PreventAddictionDialogTheme"));

        this.authInfo = pageConfig;
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside touches and the back key leave the dialog open.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setContentView(ResourceUtils.layout("m4399_ope_dialog_anti_name_auth"));

        initViews();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // 用户防沉迷时控制
        if (builder.touchHandler != null) {
            // Every touch reaching the dialog goes to the controller first and is then handled
            // normally. The controller's handling does not affect the return value.
            builder.touchHandler.handleTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    private void setupTipText(TextView tipsView) {
        String tipsText = authInfo.getTips();
        String nameLabel = authInfo.getNameExample();
        String idcardLabel = authInfo.getIdcardExample();

        tipsView.setVisibility(TextUtils.isEmpty(tipsText) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(tipsText)) {
            return;
        }
        // 如果不包括名字等限定条件，则仅显示文本
        if (TextUtils.isEmpty(nameLabel) || !tipsText.contains(nameLabel)) {
            tipsView.setText(tipsText);
            return;
        }

        // The tip splits at the first occurrence of the name example: the part before stays plain
        // and the rest becomes spannable. Example: tips "Sample: NAME 1101" with name example
        // "NAME" give "Sample: " and "NAME 1101".
        String tipsBefore = tipsText.substring(0, tipsText.indexOf(nameLabel));
        String tipsContainLimit = tipsText.substring(tipsText.indexOf(nameLabel));

        // In portrait, the examples therefore start on their own line.
        if (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        /* 横屏时无需换行；竖屏时在前半段后换行 */
            tipsBefore += "\n";
        }

        SpannableString spannableString = new SpannableString(tipsContainLimit);

        applyLinkSpan(nameLabel, tipsContainLimit, spannableString, tipsBefore);

        // The ID example is searched for only in the part that starts at the name example, so it
        // gets a span only when it appears after that example.
        applyLinkSpan(idcardLabel, tipsContainLimit, spannableString, tipsBefore);

        setTextWithSpan(tipsView, tipsBefore, spannableString);

        // Clickable spans respond to taps only once a movement method is set on the view.
        tipsView.setMovementMethod(SpanClickMovementMethod.getInstance());
    }

    private void initViews() {
        ImageView closeView = (ImageView) findViewById(ResourceUtils.id("m4399_ope_id_iv_close"));
        LinearLayout switchAccountView = (LinearLayout) findViewById(ResourceUtils.id("m4399_ope_id_ll_account"));
        TextView switchAccountTextView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_account"));
        TextView titleView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_title"));
        TextView realNameLabelView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_name"));
        TextView idLabelView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_identify"));
        TextView linkAuthUrlView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_foreign"));
        TextView linkRuleView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_link"));
        TextView tipsView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_tip"));
        commitButton = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_commit"));
        TextView destroyView = (TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_destroy"));
        nameInput = (LimitEditText) findViewById(ResourceUtils.id("m4399_ope_id_edt_name"));
        nameInput.setLimitType(1);
        idInput = (LimitEditText) findViewById(ResourceUtils.id("m4399_ope_id_edt_identify"));
        idInput.setLimitType(2);

        updateVisibility(closeView, switchAccountView, titleView, realNameLabelView, idLabelView, linkRuleView, linkAuthUrlView);

        bindTexts(switchAccountTextView, titleView, realNameLabelView, idLabelView, linkRuleView, linkAuthUrlView);

        setupTipText(tipsView);
        setupDestroyText(destroyView);

        // Listeners are attached after texts and visibility are set. The close, switch-account and
        // rule-link handlers are whatever the Builder holds, possibly null.
        bindListeners(closeView, switchAccountView, linkRuleView, linkAuthUrlView);
    }

    /**
     * Visibility follows the config: a view whose text is empty is removed with GONE. The
     * switch-account row is the exception: it follows its own visible flag and turns INVISIBLE,
     * keeping its space.
     */
    private void updateVisibility(ImageView closeView, LinearLayout switchAccountView, TextView titleView, TextView realNameLabelView, TextView idLabelView, TextView linkRuleView, TextView linkAuthUrlView) {
        // The close icon shows only when the config gives the close button a text.
        closeView.setVisibility(TextUtils.isEmpty(authInfo.getCloseButton().getText()) ? View.GONE : View.VISIBLE);

        // 动态显示
        switchAccountView.setVisibility(authInfo.getSwitchAccountButton().isVisible() ? View.VISIBLE : View.INVISIBLE);

        titleView.setVisibility(TextUtils.isEmpty(authInfo.getTitle()) ? View.GONE : View.VISIBLE);
        realNameLabelView.setVisibility(TextUtils.isEmpty(authInfo.getLabelName()) ? View.GONE : View.VISIBLE);
        idLabelView.setVisibility(TextUtils.isEmpty(authInfo.getLabelIdcard()) ? View.GONE : View.VISIBLE);

        // 允许不显示
        linkAuthUrlView.setVisibility(TextUtils.isEmpty(authInfo.getAuthLink().getText()) ? View.GONE : View.VISIBLE);
        linkRuleView.setVisibility(TextUtils.isEmpty(authInfo.getLink().getText()) ? View.GONE : View.VISIBLE);

        // 两个链接同时显示时加分隔线
        boolean hasLinksLine = linkAuthUrlView.getVisibility() == View.VISIBLE && linkRuleView.getVisibility() == View.VISIBLE;
        // The separator appears only when both links are visible. The link row below disappears
        // when neither link is visible.
        findViewById(ResourceUtils.id("m4399_ope_id_view_line")).setVisibility(hasLinksLine ? View.VISIBLE : View.GONE);

        // 任一链接可见时显示链接区域
        boolean noForeign = linkAuthUrlView.getVisibility() != View.VISIBLE && linkRuleView.getVisibility() != View.VISIBLE;
        findViewById(ResourceUtils.id("m4399_ope_id_ll_link")).setVisibility(noForeign ? View.GONE : View.VISIBLE);
    }

    private void bindTexts(TextView switchAccountTextView, TextView titleView, TextView realNameLabelView, TextView idLabelView, TextView linkRuleView, TextView linkAuthUrlView) {
        switchAccountTextView.setText(authInfo.getSwitchAccountButton().getText());
        titleView.setText(authInfo.getTitle());
        realNameLabelView.setText(authInfo.getLabelName());
        idLabelView.setText(authInfo.getLabelIdcard());
        nameInput.setHint(authInfo.getNamePlaceholder());
        idInput.setHint(authInfo.getIdcardPlaceholder());
        linkAuthUrlView.setText(authInfo.getAuthLink().getText());
        linkRuleView.setText(authInfo.getLink().getText());
        // The commit label comes from the config's buttons entry.
        commitButton.setText(authInfo.getButtons().getText());
    }

    private void bindListeners(ImageView closeView, LinearLayout switchAccountView, TextView linkRuleView, TextView linkAuthUrlView) {
        closeView.setOnClickListener(builder.closeListener);
        switchAccountView.setOnClickListener(builder.accountListener);
        linkRuleView.setOnClickListener(builder.linkListener);
        nameInput.addTextChangedListener(this);
        idInput.addTextChangedListener(this);
        commitButton.setOnClickListener(this);

        // 授权引导
        linkAuthUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperateSession s = OperateSession.getInstance();
                // Clearing the name-auth listener means no result is delivered to it on this path.
                // The URL template is formatted with uid, access token and game id in that order,
                // so it needs three matching placeholders.
                final UserInfo user = s.getUserInfo();

                // 打开授权页时不通知结果
                OperateSession.getInstance().setNameAuthListener(null);
                // 打开授权网页
                AccountCenterNavigator.openForeignPage(getContext(), String.format(authInfo.getAuthLink().getUrl(),
                        user.getUid(), user.getAccessToken(), s.getGameInfo().getGameId()));
            }
        });
    }

    private void applyLinkSpan(String linkText, String tipsContainLimit, SpannableString spannableString, String tipsBefore) {
        // Only the first occurrence of linkText is spanned, with an exclusive end.
        if (tipsContainLimit.contains(linkText)) {
            int start = tipsContainLimit.indexOf(linkText);
            int end = start + linkText.length();

            // LinkClickSpan receives this dialog, the label, its range in the spannable part, and
            // the leading plain text.
            LinkClickSpan clickSpan = new LinkClickSpan(this, linkText, spannableString, start, end, tipsBefore);
            spannableString.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    void setTextWithSpan(TextView tipsView, String tipsBefore, SpannableString spannableString) {
        // The plain lead is set first and the spannable is appended after it, so span offsets stay
        // relative to the appended part.
        tipsView.setText(tipsBefore);
        tipsView.append(spannableString);
    }

    private void setupDestroyText(TextView destroyView) {
        // The law content supplies the body text, the phrase to make clickable, and the page URL.
        String destroyText = authInfo.getLawContent().getContent();
        String link = authInfo.getLawContent().getText();
        final String html = authInfo.getLawContent().getUrl();

        destroyView.setVisibility(TextUtils.isEmpty(destroyText) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(destroyText)) {
            return;
        }

        // 没有，或者没有带超链接，仅显示文字
        if (TextUtils.isEmpty(link) || !destroyText.contains(link)) {
            // Without a usable link phrase, the body is shown as plain text.
            destroyView.setText(destroyText);
            destroyView.setMovementMethod(SpanClickMovementMethod.getInstance());
            return;
        }

        SpannableString spannableString = new SpannableString(destroyText);
        if (destroyText.contains(link)) {
            int start = destroyText.indexOf(link);
            int end = start + link.length();
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // A tap opens the law page in a WapDialog titled from the config.
                    new WapDialog(getContext(), html, authInfo.getLawContent().getTitle()).show();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link is drawn in the gray label color without an underline, replacing
                    // the default link style.
                    ds.setColor(getContext().getResources().getColor(ResourceUtils.color("m4399_ope_bind_label_gray")));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        destroyView.setText(spannableString);
        destroyView.setMovementMethod(SpanClickMovementMethod.getInstance());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Commit is enabled only while both fields are non-empty, and it is re-evaluated after
        // every edit in either field.
        commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(idInput.getText()));
    }

    @Override
    public void onClick(View view) {
        // Only the commit button registers this dialog as its click listener; the id check ignores
        // any other view.
        if (view.getId() != ResourceUtils.id("m4399_ope_id_tv_commit")) {
            return;
        }

        String name = nameInput.getText().toString();
        String id = idInput.getText().toString();
        // The name is checked against a pattern of one or more characters in the CJK range U+4E00
        // to U+9FA5. A failed check shows a toast and stops.
        if (!StringUtils.matches("[\u4E00-\u9FA5]+", name)) {
            ToastUtils.show(view.getContext(), ResourceUtils.string("m4399_ope_bind_id_real_name_limit_chinese"));
            return;
        }

        // IDs shorter than 18 characters are rejected before AppUtils.isValidIdCard runs. Both
        // failures show the same toast.
        if (id.length() >= 18 && AppUtils.isValidIdCard(id)) {
            // 本地可识别的成年人可以直接提交
            if (!AppUtils.isAdult(id) && OperateSession.getInstance().isUnderAgeTipEnabled()) {
                // 远程再探测结果
                this.dismiss();
                // The dialog is already dismissed at this point. AuthSubmitCallback receives it
                // together with the name and ID, and RetryOnClickListener later rebuilds a new
                // dialog from it.
                UnderAgeFetcher.fetch("sdk_smrz_window_ok", new AuthSubmitCallback(this, name, id));
                return;
            }
            // An ID judged adult, or any valid ID while the under-age tip is disabled, is
            // submitted directly.
            submitAuth(this, name, id);
        } else {
            ToastUtils.show(view.getContext(), ResourceUtils.string("m4399_ope_bind_id_series_error"));
        }
    }

    /**
     * Fluent holder for the external handlers. A setter that is never called leaves its field
     * null, so that view gets no click handler, or touch forwarding is skipped.
     */
    public static class Builder {
        private View.OnClickListener closeListener;
        private View.OnClickListener accountListener;
        private View.OnClickListener linkListener;
        private AntiAddictionController touchHandler;

        public Builder setCloseListener(View.OnClickListener closeListener) {
            this.closeListener = closeListener;

            return this;
        }

        public Builder setLinkListener(View.OnClickListener linkListener) {
            this.linkListener = linkListener;

            return this;
        }

        public Builder setAccountListener(View.OnClickListener accountListener) {
            this.accountListener = accountListener;

            return this;
        }

        public Builder setTouchHandler(AntiAddictionController handler) {
            touchHandler = handler;
            return this;
        }
    }

    /**
     * Binding is run against this dialog, but the dialog argument is the one closed on success, so
     * a caller can pass a different dialog.
     */
    void submitAuth(final DialogInterface dialog, String name, String id) {
        // 显示进度条，并提交身份证
        final FtnnProgressDialog wait = new FtnnProgressDialog(getContext());
        wait.show(ResourceUtils.string("m4399_rec_on_processing"));
        new IdCardBinder().bindId(this, name, id, new IdCardBinder.BindCallback() {
            @Override
            public void onResult(boolean isOK, String desc) {
                // The progress dialog closes on both outcomes. Success refreshes the anti-fraud
                // rules before closing the dialog; failure toasts the returned description and
                // leaves it open.
                wait.dismiss();

                if (isOK) {
                    // 绑定成功，更新规则
                    OperateSession.getInstance().getAntiFraud().refresh();
                    dialog.dismiss();
                } else {
                    ToastUtils.show(getContext(), desc);
                }
            }
        });
    }
}
