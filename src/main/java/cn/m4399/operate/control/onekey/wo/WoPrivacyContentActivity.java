/*
 * Privacy-policy screen: loads one URL in a WebView with a progress bar and a back button. The
 * layout comes from the current WoProvider's LoginUiModel, or from a new default model when none
 * is set.
 */
package cn.m4399.operate.control.onekey.wo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.m4399.operate.OneKeyLogin;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.onekey.api.LoginUiModel;

/**
 * 隐私协议页：地址来自 KEY_PRIVACY_URL（字符串资源 id 或文本）
 */
public class WoPrivacyContentActivity extends FragmentActivity {
    /**
     * The extra may be an Integer string resource id or any other value used as text.
     */
    static final String KEY_PRIVACY_URL = "WoPrivacyContentActivity.KEY_PRIVACY_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object provider = OneKeyLogin.getInstance().provider();
        // A default LoginUiModel is used when the installed provider is not a WoProvider or login
        // has not stored a model yet.
        LoginUiModel uiModel = provider instanceof WoProvider && ((WoProvider) provider).uiModel() != null
                ? ((WoProvider) provider).uiModel() : new LoginUiModel();
        setContentView(uiModel.privacyContentActivityLayout());

        Object extra = getIntent().getExtras() == null ? null : getIntent().getExtras().get(KEY_PRIVACY_URL);
        // An Integer is resolved as a string resource; any other value is turned into text with
        // String.valueOf.
        String url = extra instanceof Integer ? getString((Integer) extra) : String.valueOf(extra);

        findViewById(ResourceUtils.id("ct_account_webview_return")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final ProgressBar progress = (ProgressBar) findViewById(ResourceUtils.id("ct_account_progressbar_gradient"));
        WebView webView = (WebView) findViewById(ResourceUtils.id("ct_account_webview"));
        // Setting a WebViewClient keeps page navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar is hidden once loading reaches 100 and shown again for any lower value.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.loadUrl(url);
    }
}
