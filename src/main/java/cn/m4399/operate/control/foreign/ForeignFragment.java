/*
 * Shows a page, whose URL comes from the fragment arguments, in a WebView with a progress bar,
 * error layout, download handoff and file uploads. onCreateView reads the URL, builds the nav bar
 * and WebView, then routes the back key through goBack, which walks page history before finishing
 * the activity. File pickers started by the page store their callback in one of two fields and are
 * answered in onActivityResult: request 100 on Lollipop and up, request 2 below. The page can also
 * call window.android.finishActivity to run account validation and close the screen.
 */
package cn.m4399.operate.control.foreign;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.BackHandler;
import cn.m4399.operate.FileDownloader;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountValidator;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.fragment.AbsErrorLayoutFragment;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;

/**
 * Web page shown in a WebView
 */
public class ForeignFragment extends AbsErrorLayoutFragment {
    /**
     * Argument key for the page URL; onCreateView expects the arguments bundle to hold it.
     */
    public static String URL_ARG = "foreign_url";
    private WebView webView;
    /**
     * Pending chooser callback on Lollipop and up; set by onShowFileChooser, answered and cleared
     * in onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Pending chooser callback below Lollipop, set by either openFileChooser overload.
     */
    private ValueCallback<Uri> fileCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Follows the same API split as the chooser callbacks, so each request code is handled
        // only on the platform that issues it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                if (filePathCallback == null) {
                    return;
                }
                // parseResult turns the picker result into an array of URIs, or null on cancel;
                // clearing the field stops a later result being delivered twice.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        } else {
            if (requestCode == 2) {
                if (fileCallback == null) {
                    return;
                }
                Uri uri = null;
                // A cancelled or empty pick still answers the callback, with null, so the page is
                // not left waiting.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                }
                fileCallback.onReceiveValue(uri);
                fileCallback = null;
            } else {
                // Below Lollipop any other request code only shows a toast.
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_sdk_unknown_circumstance"));
            }
        }
    }

    private void initBackHandler() {
        if (!ActivityGuard.isAlive(getActivity())) {
            return;
        }

        ((CommonActivity) getActivity()).setBackHandler(new BackHandler() {
            @Override
            public void back() {
                goBack();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read before inflation; the arguments bundle must be present here.
        String url = getArguments().getString(URL_ARG);

        rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_fragment_webview"), container, false);

        initNavBar();
        initWebView(url);

        initBackHandler();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The WebView is stopped and destroyed after the base class has run its own teardown.
        super.onDestroy();

        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    private void initNavBar() {
        CommonNavView nav = (CommonNavView) rootView.findViewById(ResourceUtils.getId("webview_nav"));
        nav.applyDefaultStyle();
        nav.setLeftText(ResourceUtils.getString("m4399_ope_back"));
        nav.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onClickLeft() {
                goBack();
            }

            @Override
            public void onClickRight() {
            }
        });
    }

    public void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        // With no history left the activity is finished directly rather than sent a back press.
        getActivity().finish();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView(final String url) {
        SmoothProgressBar progressBar = (SmoothProgressBar) rootView.findViewById(ResourceUtils.getId("smooth_progressbar"));

        webView = (WebView) rootView.findViewById(ResourceUtils.getId("webview_browser"));

        // Page scripts reach ForeignJsInterface as window.android.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ForeignJsInterface(), "android");

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                FileDownloader.download(OperateSession.getInstance().getContext(), url);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On error the retry reloads the original URL and hides the layout, while the
                // WebView shows a blank page instead of its own error page.
                showErrorLayout(false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.loadUrl(url);
                        hideErrorLayout();
                    }
                });
                view.loadUrl("about:blank");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar is hidden once progress reaches 100 and shown below that.
                progressBar.setVisibility(newProgress > 99 ? View.GONE : View.VISIBLE);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title equal to the configured error title triggers a toast; other titles are
                // ignored.
                if (ResourceUtils.getString("m4399_ope_web_error_title").equals(title)) {
                    ToastUtils.show(OperateSession.getInstance().getContext(),
                            ResourceUtils.getString("m4399_ope_error_known"));
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one chooser may be pending: an older callback is answered with null before
                // the new one is stored.
                if (ForeignFragment.this.filePathCallback != null) {
                    ForeignFragment.this.filePathCallback.onReceiveValue(null);
                    ForeignFragment.this.filePathCallback = null;
                }
                ForeignFragment.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the picker the callback is dropped and false is
                    // returned, telling the WebView no result will come.
                    ForeignFragment.this.filePathCallback = null;
                    ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_sdk_unknown_circumstance"));
                    return false;
                }
                // True tells the WebView the callback will be answered, which onActivityResult
                // does for request 100.
                return true;
            }

            // Not an override: older WebView versions find openFileChooser by name; both overloads
            // offer only images and use request code 2.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                fileCallback = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), 2);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                fileCallback = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), 2);
            }
        });

        webView.loadUrl(url);
    }

    public class ForeignJsInterface {
        /**
         * Starts account validation, then finishes the activity at once without waiting for the
         * validation result.
         */
        @JavascriptInterface
        public void finishActivity(String msg) {
            if (!ActivityGuard.isAlive(getActivity())) {
                return;
            }

            AccountValidator validator = new AccountValidator();
            validator.startValidate(getActivity(), true,
                    new AccountValidator.ValidateCallback() {
                        @Override
                        public void validated(User user) {
                            // With no name-auth listener set, the anti-fraud state is refreshed;
                            // otherwise the listener receives the ID card state and is cleared so
                            // it fires only once.
                            if (null == OperateSession.getInstance().getNameAuthListener()) {
                                OperateSession.getInstance().getAntiFraud().refresh();
                            } else {
                                OperateSession.getInstance().getNameAuthListener().onAuthSuccess(user.getIdCardState());
                                OperateSession.getInstance().setNameAuthListener(null);
                            }
                        }

                        // An invalid account is ignored here; the activity still finishes.
                        @Override
                        public void invalidated(int code, String loginUrl, String loginUrlBackup) {
                        }
                    });

            getActivity().finish();
        }
    }
}
