/*
 * Builds the two configuration objects that the China Telecom account SDK's one-key login needs
 * from a LoginUiModel. The first is an AuthPageConfig naming the layouts, view ids, optional extra
 * views and transitions of the authorization, privacy-dialog and webview screens. The second is an
 * AuthViewConfig carrying the logo, privacy-link text and dialog styling. The view config is
 * derived by inflating the model's layouts off-screen and reading logo size, text color, size and
 * style from their views, so those layouts must contain the ids looked up here. Privacy texts come
 * from one PrivacyTextProvider, created on first use and shared by the view-config steps.
 */
package cn.m4399.operate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.m4399.operate.control.onekey.api.LoginUiModel;

/**
 * 将登录界面的 UI 元素映射到天翼 SDK 的 UI 模型。
 * <ul>
 * <li> buildViewConfig: 构建 Logo、隐私协议文本与确认弹窗</li>
 * <li> buildPageConfig: 其他 ViewId</li>
 * </ul>
 */
class CtAuthConfigFactory {
    /**
     * Used only to inflate layouts off-screen so their view properties can be read; nothing
     * inflated here is attached to a window.
     */
    private final LayoutInflater inflater;
    /**
     * Set lazily by getProvider; it stays null until a privacy text or the fallback logo is first
     * needed.
     */
    private PrivacyTextProvider cachedProvider;

    CtAuthConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Arguments to each set*ViewIds call are positional, so the id order must follow the SDK
     * builder's parameter order. Extend views and transitions only set builder fields, so build()
     * at the end sees all of them.
     */
    AuthPageConfig buildPageConfig(LoginUiModel uiModel) {
        AuthPageConfig.Builder ui = new AuthPageConfig.Builder()
                // authorization activity
                .setAuthActivityLayoutId(uiModel.loginActivityLayout())
                .setAuthActivityViewIds(
                        ResourceUtils.getResId("ct_account_nav_return"),
                        ResourceUtils.getResId("ct_account_insensitive_phone"),
                        ResourceUtils.getResId("ct_account_brand_view"),
                        ResourceUtils.getResId("ct_account_login_btn"),
                        ResourceUtils.getResId("ct_account_login_loading"),
                        ResourceUtils.getResId("ct_account_login_text"),
                        ResourceUtils.getResId("ct_account_other_login_way"),
                        ResourceUtils.getResId("ct_auth_privacy_checkbox"),
                        ResourceUtils.getResId("ct_auth_privacy_text"))
                // alert dialog
                .setPrivacyDialogLayoutId(uiModel.privacyConfirmDialogLayout())
                .setPrivacyDialogViewIds(
                        ResourceUtils.getResId("ct_account_dialog_privacy"),
                        ResourceUtils.getResId("ct_account_dialog_cancel"),
                        ResourceUtils.getResId("ct_account_dialog_confirm"))
                // webview activity
                .setWebviewActivityLayoutId(uiModel.privacyContentActivityLayout())
                .setWebviewActivityViewIds(
                        ResourceUtils.getResId("ct_account_webview_return"),
                        ResourceUtils.getResId("ct_account_progressbar_gradient"),
                        ResourceUtils.getResId("ct_account_webview"));

        // extend views
        addExtendViews(ui, uiModel);

        // transition
        ui.setStartActivityTransition(uiModel.startEnterAnimation(), uiModel.startExitAnimation())
                .setFinishActivityTransition(uiModel.finishEnterAnimation(), uiModel.finishExitAnimation());

        return ui.build();
    }

    // Compose a view container for the authorization activity
    public AuthViewConfig buildViewConfig(LoginUiModel uiModel) {
        // Inflated with a null root only to read view properties (logo size, text color, size and
        // style); the tree is dropped once the builder is filled.
        ViewGroup container = (ViewGroup) inflater.inflate(uiModel.loginActivityLayout(), null);
        AuthViewConfig.Builder vvb = new AuthViewConfig.Builder();

        setLogoView(vvb, uiModel, container);
        addPrivacyText(vvb, uiModel, container);
        addDialogViews(vvb, uiModel);

        return vvb.build();
    }

    /**
     * Chooses the logo in three cases. A nonzero appLogo() from the model wins. Otherwise, if the
     * layout's ImageView has no drawable, the provider's logo resource is used. If the layout
     * already sets a drawable, nothing is configured. Width and height come from the ImageView's
     * layout params in the inflated layout, and both branches pass false and 0 as the last two
     * arguments.
     */
    private void setLogoView(AuthViewConfig.Builder vvb, LoginUiModel uiModel,
                             ViewGroup container) {
        ImageView logoView = (ImageView) container.findViewById(ResourceUtils.getResId("ct_account_app_logo"));
        ViewGroup.LayoutParams logoLayoutParams = logoView.getLayoutParams();
        if (uiModel.appLogo() != 0) {
            vvb.setLogoView(ResourceUtils.getResId("ct_account_app_logo"),
                    uiModel.appLogo(), logoLayoutParams.width, logoLayoutParams.height, false,
                    0);
        } else if (logoView.getDrawable() == null) {
            vvb.setLogoView(ResourceUtils.getResId("ct_account_app_logo"),
                    getProvider().getLogoResource(), logoLayoutParams.width,
                    logoLayoutParams.height, false, 0);
        }
    }

    /**
     * Creates the provider once per factory and reuses it, so setLogoView, addPrivacyText and
     * addDialogViews share one instance.
     */
    private PrivacyTextProvider getProvider() {
        if (cachedProvider == null) {
            cachedProvider = PrivacyTextProvider.create();
        }
        return cachedProvider;
    }

    private void addPrivacyText(AuthViewConfig.Builder vvb, LoginUiModel uiModel, ViewGroup container) {
        // The provider's privacy text is formatted into the link-span format, and that span is
        // then wrapped in the prompt format; privacy is the part that becomes clickable.
        String formatter = ResourceUtils.getFormat("ct_account_fmt_link_privacy_span");
        String privacy = ContextHolder.format(formatter,
                ContextHolder.format(getProvider().getPrivacyText()));
        String prompt = ContextHolder.format(
                ResourceUtils.getFormat("al_formatter_privacy_prompt"), privacy);

        TextView privacyTextView = (TextView) container.findViewById(ResourceUtils.getResId("ct_auth_privacy_text"));
        // The value TextViewUtil.getStyle reads from the layout's view is passed to the SDK as the
        // link style, together with that view's color and converted text size.
        int style = TextViewUtil.getStyle(privacyTextView);

        // The link range assumes the prompt format puts the span after five leading characters. If
        // privacy has 12 characters, the link covers indices 5 to 17 (end exclusive). Changing the
        // prompt format's prefix means changing this offset.
        int firstPrivacyStart = 5; // begin from 5 pos
        int firstPrivacyEnd = firstPrivacyStart + privacy.length();
        vvb.setPrivacyTextView(ResourceUtils.getResId("ct_auth_privacy_text"),
                prompt, privacyTextView.getCurrentTextColor(), toDp(privacyTextView))
                .setCtAccountPrivacyProtocolLink(firstPrivacyStart, firstPrivacyEnd, style);
    }

    private void addDialogViews(AuthViewConfig.Builder vvb, LoginUiModel uiModel) {
        String privacy = ContextHolder.format(
                ResourceUtils.getFormat("ct_account_fmt_link_privacy_span"),
                ContextHolder.format(getProvider().getPrivacyText()));
        String agreement = ResourceUtils.getString("m4399_ope_quick_auth_agreement");
        String prompt = ContextHolder.format(
                ResourceUtils.getFormat("al_two_formatter_privacy_prompt"), privacy, agreement);

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                uiModel.privacyConfirmDialogLayout(), null);
        TextView dialogPrivacy = (TextView) dialogLayout.findViewById(ResourceUtils.getResId("ct_account_dialog_privacy"));
        int style = TextViewUtil.getStyle(dialogPrivacy);
        // Finds the agreement text inside the formatted two-item prompt, so its link range follows
        // wherever the format places it; indexOf gives -1 if the text is not there.
        int titleIndex = prompt.indexOf(agreement);

        TextView dialogConfirm = (TextView) dialogLayout.findViewById(ResourceUtils.getResId("ct_account_dialog_confirm"));

        // The two fixed 5–18 ranges are tied to the dialog prompt format in the same way as the
        // offset in addPrivacyText. They link the same characters twice: once as the Telecom
        // protocol and once with the provider's custom link text. The third link follows
        // titleIndex. Text sizes for the confirm button and the privacy text come from toDp on the
        // inflated dialog views.
        vvb.setDialogView(ResourceUtils.getResId("ct_account_dialog_layout"),
                ResourceUtils.getDrawableId("ct_account_dialog_conner_bg"), style,
                toDp(dialogConfirm))
                .setDialogPrivacyText(ResourceUtils.getResId("ct_account_dialog_privacy"),
                        prompt, dialogPrivacy.getCurrentTextColor(), toDp(dialogPrivacy))
                // 中国电信的隐私协议始于第 6 个字符
                .setDialogCtAccountPrivacyProtocolLink(5, 18, style)
                // 自定义的隐私协议的标题与地址
                .setDialogCustomPrivacyProtocolLink(5, 18, style,
                        ContextHolder.format(getProvider().getCustomLinkText()), privacy)
                // 自定义的隐私协议的标题与地址
                .setDialogCustomPrivacyProtocolLink(titleIndex, titleIndex + agreement.length(),
                        style, ResourceUtils.getString("m4399_login_privacy_protocol_4399"), privacy);
    }

    /**
     * Maps up to three holders onto the SDK's fixed extend-view slots 1–3 in array order. A null
     * array adds nothing, null entries skip their slot, and entries past index 2 are ignored.
     */
    private void addExtendViews(AuthPageConfig.Builder ui, LoginUiModel uiModel) {
        LoginUiModel.ExtendViewHolder[] extendViewHolders = uiModel.extendViewHolders();
        if (extendViewHolders == null) {
            return;
        }

        LoginUiModel.ExtendViewHolder viewHolder;
        if ((viewHolder = holderAt(extendViewHolders, 0)) != null) {
            ui.setExtendView1(viewHolder.view, viewHolder.listener);
        }
        if ((viewHolder = holderAt(extendViewHolders, 1)) != null) {
            ui.setExtendView2(viewHolder.view, viewHolder.listener);
        }
        if ((viewHolder = holderAt(extendViewHolders, 2)) != null) {
            ui.setExtendView3(viewHolder.view, viewHolder.listener);
        }
    }

    /**
     * Bounds-checked array read: for a two-element array, index 2 gives null instead of throwing.
     */
    private LoginUiModel.ExtendViewHolder holderAt(LoginUiModel.ExtendViewHolder[] holders, int index) {
        if (holders.length >= (index + 1)) {
            return holders[index];
        }
        return null;
    }

    /**
     * Converts the pixel text size into scaled-pixel units by dividing by scaledDensity and
     * rounding half up. For example, 44 px at scaledDensity 3.0 gives 14.67 + 0.5 = 15.17, which
     * truncates to 15.
     */
    private int toDp(TextView textView) {
        Context context = ContextHolder.get();
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (textView.getTextSize() / scale + 0.5f);
    }
}
