/*
 * Full-screen one-tap login page that shows the masked phone number passed in the Intent. When the
 * login button is pressed with the consent box ticked, or after the consent dialog is confirmed,
 * it asks UniAccountHelper for a login token using the access code from the Intent. The layout,
 * logo, animations, extra clickable views and result callback all come from the current
 * WoProvider, read in readIntentExtras, which must run before setContentView and before finish
 * applies animations. When a callback is set, the cancel, other-login-way and token paths each
 * report a Result to it before the page finishes.
 */
package cn.m4399.operate.control.onekey.wo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PrivacyTextProvider;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.control.onekey.api.LoginUiModel;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

public class WoLoginActivity extends FragmentActivity {
    private LoginUiModel uiModel;
    private ResultCallback<String> loginListener;
    private String desensitisedPhone;
    private String accessCode;

    /**
     * Reports code 80201 as a failure so the caller can switch to another login method. When no
     * callback is set, nothing is reported and the page stays open.
     */
    private void notifyOtherLoginWay() {
        if (null != loginListener) {
            loginListener.onResult(new Result<>(80201L, false, ResourceUtils.stringId("unicom_message_80201")));
            finish();
        }
    }

    /**
     * Disabling the button while the token request runs stops a second tap from starting another
     * request. onLoginResult enables it again.
     */
    private void disableLoginButton() {
        findViewById(ResourceUtils.id("ct_account_login_btn")).setEnabled(false);
        findViewById(ResourceUtils.id("ct_account_login_text")).setVisibility(View.GONE);
    }

    private void showPrivacyDialog() {
        new WoAuthDialog(this) {
            @Override
            void onConfirm() {
                startLogin();
            }

            @Override
            void onOpenAgreement() {
                openPrivacyPage(ResourceUtils.stringId("m4399_login_privacy_protocol_4399"));
            }

            @Override
            void onOpenPrivacy() {
                openPrivacyPage(ResourceUtils.stringId("m4399_login_privacy_protocol_unicom"));
            }
        }.show();
    }

    /**
     * The exit animation reads uiModel, so finish depends on readIntentExtras having run in
     * onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(uiModel.finishEnterAnimation(), uiModel.finishExitAnimation());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntentExtras must come before setContentView because the layout id is taken from
        // uiModel.
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getLoginOrientation());
        readIntentExtras();
        setContentView(uiModel.loginActivityLayout());
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so that a cancel is reported to the callback before
        // finishing, instead of the key reaching onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            notifyCancelled();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (null != intent) {
            desensitisedPhone = intent.getStringExtra("UnicomLoginActivity.KEY_DESENSITISED_PHONE_NO");
            accessCode = intent.getStringExtra("UnicomLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        }
        // A missing or empty phone extra is replaced by a default label string, so the phone view
        // shows a placeholder.
        if (TextUtils.isEmpty(desensitisedPhone)) {
            desensitisedPhone = ResourceUtils.string("ct_account_label_desensitise_phone_no_default");
        }
        WoProvider config = (WoProvider) OneKeyLogin.getInstance().provider();
        uiModel = config.uiModel();
        loginListener = config.loginCallback();
    }

    private void initViews() {
        bindClickListener(
                ResourceUtils.id("ct_account_nav_return"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyCancelled();
                        finish();
                    }
                });
        bindClickListener(ResourceUtils.id("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyOtherLoginWay();
            }
        });

        ImageView appLogo = (ImageView) findViewById(ResourceUtils.id("ct_account_app_logo"));
        // A logo id of 0 means none was configured. In that case the layout's own image is kept,
        // and the default logo is used only when the layout set no drawable.
        if (uiModel.appLogo() != 0) {
            appLogo.setImageResource(uiModel.appLogo());
        } else {
            if (null == appLogo.getDrawable()) {
                appLogo.setImageResource(PrivacyTextProvider.getInstance().defaultAppLogo());
            }
        }
        // 显示脱敏手机号码
        ((TextView) findViewById(ResourceUtils.id("ct_account_insensitive_phone"))).setText(desensitisedPhone);
        // 显示品牌
        ((TextView) findViewById(ResourceUtils.id("ct_account_brand_view"))).setText(ResourceUtils.string("unicom_label_service_provider"));
        bindClickListener(ResourceUtils.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cbAuth = (CheckBox) findViewById(ResourceUtils.id("ct_auth_privacy_checkbox"));
                // With the consent box ticked, login starts directly. Otherwise the consent dialog
                // is shown, and its confirm button calls startLogin.
                if (cbAuth.isChecked()) {
                    startLogin();
                } else {
                    showPrivacyDialog();
                }
            }
        });

        TextView tvAuth = (TextView) findViewById(ResourceUtils.id("ct_auth_privacy_text"));
        LinkTextHelper linkTextHelper = new LinkTextHelper(tvAuth);
        String privacyName = ResourceUtils.string("unicom_link_privacy_name");
        linkTextHelper.setLinkText(getString(ResourceUtils.stringId("al_formatter_privacy_prompt"), privacyName),
                LinkTextHelper.createLinkTarget(privacyName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPrivacyPage(ResourceUtils.stringId("m4399_login_privacy_protocol_unicom"));
                    }
                }));

        bindExtendViews(uiModel.extendViewHolders());
    }

    private void notifyCancelled() {
        if (null != loginListener) {
            loginListener.onResult(new Result<>(80200L, false, ResourceUtils.stringId("unicom_message_80200")));
        }
    }

    private void bindExtendViews(LoginUiModel.ExtendViewHolder... holders) {
        // Null or empty holders leave nothing to bind. Ids not found in this layout are skipped
        // instead of failing.
        if (null == holders || holders.length <= 0) return;

        for (LoginUiModel.ExtendViewHolder holder : holders) {
            View view = findViewById(holder.view);
            if (null != view) {
                view.setOnClickListener(holder.listener);
            }
        }
    }

    private void startLogin() {
        disableLoginButton();

        // 调用免密登录
        UniAccountHelper.getInstance().getLoginToken(this, accessCode, new ResultListener() {
            @Override
            public void onResult(String s) {
                WoLoginResult result = WoLoginResult.parse(s);
                onLoginResult(result);

                Logger.info("====== 3.3 Login-Wo callback: %s", result.resultCode == 0);
                Logger.verbose("****** 3.3 Login-Wo callback: %s", result);
            }
        });
    }

    /**
     * Re-enables the button and hides the loading image. It then reports code 0 with the access
     * token when resultCode is 0, or code 3 with an empty value otherwise. With no callback set,
     * only a toast is shown. The activity finishes in every case.
     */
    private void onLoginResult(WoLoginResult result) {
        findViewById(ResourceUtils.id("ct_account_login_btn")).setEnabled(true);
        findViewById(ResourceUtils.id("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loading = (ImageView) findViewById(ResourceUtils.id("ct_account_login_loading"));
        loading.clearAnimation();
        loading.setVisibility(View.GONE);

        if (null == loginListener) {
            Toast.makeText(this, ResourceUtils.string("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else {
            if (result.resultCode == 0L) {
                loginListener.onResult(new Result<>(0L, true, "success", result.accessToken));
            } else {
                loginListener.onResult(new Result<>(3L, false, ResourceUtils.stringId("m4399_login_error_normal"), ""));
            }
        }
        finish();
    }

    private void bindClickListener(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    /**
     * The extra carries a string resource id under KEY_PRIVACY_URL, not the text of an address.
     * The opening animations come from uiModel.
     */
    private void openPrivacyPage(int privacyUrl) {
        Intent intent = new Intent(this, WoPrivacyContentActivity.class);
        intent.putExtra(WoPrivacyContentActivity.KEY_PRIVACY_URL, privacyUrl);
        startActivity(intent);
        overridePendingTransition(uiModel.startEnterAnimation(), uiModel.startExitAnimation());
    }
}
