/*
 * Runs the card pay page as a full-screen, non-cancelable dialog fragment whose WebView stays
 * invisible; only a progress spinner is seen. Each page start is checked. A URL containing
 * "pay_info_display.php" reports 4000, and one containing "ac=display" hands the URL to the
 * callback. Any other URL shows the spinner. A load error reports 7001. Every ending path runs
 * finishPay, which stops loading, drops the spinner, dismisses the fragment and sets finished.
 * After that, later page starts only stop loading again, and onCancel stays silent. setCallback
 * must be called before loading starts, because the callback is used without a null check.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.WebPayCallback;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

public class CardlPayWebDialog extends DialogFragment {
    private View rootView;
    private FtnnProgressDialog progressDialog;
    private boolean finished = false;
    private WebPayCallback callback;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Once finishPay has run, a result has already been delivered, so a cancel must not be
        // reported on top of it.
        if (finished) {
            return;
        }
        this.callback.onCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Back presses and outside touches do not cancel the dialog, so it normally ends only
        // through finishPay.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For a dead activity, nothing is inflated and no page is loaded, so rootView stays null.
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_page_pay_web"), container, false);
        // The spinner is only created here, not shown; onPageStarted shows it later and uses its
        // non-null state as the sign that the pay is still running.
        progressDialog = new FtnnProgressDialog(getActivity());

        loadWebPage();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the spinner so it does not outlive the fragment's view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public static CardlPayWebDialog newInstance(String url) {
        Bundle args = new Bundle();
        // The URL is kept in the fragment arguments, which the FragmentManager restores if the
        // fragment is recreated; the callback is not kept there.
        args.putString("url", url);

        final CardlPayWebDialog fragment = new CardlPayWebDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(WebPayCallback callback) {
        this.callback = callback;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void loadWebPage() {
        final WebView webView = (WebView) rootView.findViewById(ResourceUtils.getId("pay_webview"));
        final WebSettings settings = webView.getSettings();
        {
            settings.setJavaScriptEnabled(true);

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
        }
        webView.setWebViewClient(new CardlPayWebViewClient());

        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(getArguments().getString("url"));
    }

    private boolean containsUrl(String url, String targetFlag) {
        return StringUtils.contains(url, targetFlag);
    }

    private class CardlPayWebViewClient extends WebViewClient {

        /**
         * Nulls the spinner so that any later onPageStarted fails its null check and never shows a
         * new one; finished is set last and guards further page starts and onCancel.
         */
        private void finishPay(WebView webView) {
            webView.stopLoading();

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            dismiss();

            finished = true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Logger.debug("onPageStarted: " + url);

            // The WebView can still start pages after the result is out, so each one is stopped at
            // once.
            if (finished) {
                finishPay(webView);
                return;
            }

            if (containsUrl(url, "pay_info_display.php")) {
                callback.onResult(4000, PayResult.messageOf(4000));
                finishPay(webView);
            } else if (containsUrl(url, "ac=display")) {
                callback.onResultUrl(url);
                finishPay(webView);
            } else {
                final String message = ResourceUtils.getString("m4399_rec_on_recharging");
                // showProgress replaces the field with a showing dialog, so later page starts see
                // isShowing true and do not stack spinners.
                if (null != progressDialog && !progressDialog.isShowing()) {
                    progressDialog = FtnnProgressDialog.showProgress(getActivity(), message);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Any load error ends the pay as a failure.
            callback.onResult(7001, ResourceUtils.getString("m4399_rec_result_failed_pay_online"));

            finishPay(view);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Both buttons cancel the SSL handler, so the page with the certificate error is
            // refused either way; the alert only tells the user.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(ResourceUtils.getString("m4399_ope_ssl_error"))
                    .setMessage(ResourceUtils.getString("m4399_ope_ssl_error_code"))
                    .setPositiveButton(ResourceUtils.getString("m4399_ope_confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(ResourceUtils.getString("m4399_ope_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
