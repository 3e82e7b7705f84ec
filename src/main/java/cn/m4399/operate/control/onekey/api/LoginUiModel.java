/*
 * Describes the one-key login screens: layout, privacy dialog and page resource ids looked up by
 * name, the app icon as logo, extra clickable views, and slide animations for opening and closing.
 */
package cn.m4399.operate.control.onekey.api;

import android.view.View;

import cn.m4399.operate.ContextHolder;
import cn.m4399.operate.ResourceUtils;

/**
 * 一键登录界面的描述：布局、应用 logo、附加按钮与转场动画
 */
public class LoginUiModel {

    /**
     * An extra view resource id and the click listener to attach to it.
     */
    public static class ExtendViewHolder {
        public final int view;
        public final View.OnClickListener listener;

        public ExtendViewHolder(int view, View.OnClickListener listener) {
            this.view = view;
            this.listener = listener;
        }
    }

    /**
     * Empty by default; extendView replaces the whole array rather than appending.
     */
    private ExtendViewHolder[] extendViewHolders = new ExtendViewHolder[0];
    private final int appLogo;

    public LoginUiModel() {
        // 默认使用应用图标，没有图标时由界面使用默认 logo
        appLogo = ContextHolder.get().getApplicationInfo().icon;
    }

    /**
     * Returns this so it can be chained; passing no holders resets to an empty array.
     */
    public LoginUiModel extendView(ExtendViewHolder... holders) {
        this.extendViewHolders = holders;
        return this;
    }

    public ExtendViewHolder[] extendViewHolders() {
        return extendViewHolders;
    }

    /**
     * Each accessor looks up the resource id by name on every call.
     */
    public int loginActivityLayout() {
        return ResourceUtils.getLayoutId("ct_account_auth_activity");
    }

    public int privacyConfirmDialogLayout() {
        return ResourceUtils.getLayoutId("ct_account_privacy_dialog");
    }

    public int privacyContentActivityLayout() {
        return ResourceUtils.getLayoutId("ct_account_privacy_webview_activity");
    }

    public int appLogo() {
        return appLogo;
    }

    public int startEnterAnimation() {
        return ResourceUtils.getAnimId("ct_account_slide_in_right");
    }

    public int startExitAnimation() {
        return ResourceUtils.getAnimId("ct_account_slide_out_left");
    }

    public int finishEnterAnimation() {
        return ResourceUtils.getAnimId("ct_account_slide_in_left");
    }

    public int finishExitAnimation() {
        return ResourceUtils.getAnimId("ct_account_slide_out_right");
    }
}
