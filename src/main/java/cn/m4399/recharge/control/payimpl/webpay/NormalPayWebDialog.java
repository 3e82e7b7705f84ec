/*
 * Runs a general web pay page in a full-screen dialog fragment. Unlike the card and weixin
 * dialogs, it stays cancelable, shows the WebView once a page finishes loading, and guards the
 * back key with a confirm prompt while the pay is open. A page start with "pay_info_display.php"
 * reports 4000, and one with "ac=display" hands the URL to the callback. Other page starts show a
 * spinner that onPageFinished hides again. Load errors and SSL errors are reported as events named
 * after the "id" argument, and load errors end the pay with 7001. The finished flag, set in
 * finishPay or on a confirmed back press, silences onCancel, the back prompt and later page
 * starts.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.WebPayCallback;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalPayWebDialog extends DialogFragment {
    private View rootView;
    private FtnnProgressDialog progressDialog;
    private boolean finished = false;
    private WebPayCallback callback;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (finished) {
            return;
        }
        this.callback.onCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable is left at its default here, so the back key reaches the key listener set
        // in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For a dead activity, nothing is inflated and no page is loaded.
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_page_pay_web"), container, false);

        if (null != getActivity()) {
            // The spinner is created with its "opening" message but not shown; onPageStarted shows
            // it and onPageFinished hides it.
            progressDialog = new FtnnProgressDialog(getActivity(), ResourceUtils.getString("m4399_rec_on_opening_web"));
        }
        loadWebPage();

        // The dialog created by DialogFragment already exists when the view is created, so the
        // listener can be set here.
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the first back release with no repeat; returning true consumes it
                // so the dialog stays open behind the prompt, while a finished pay or any other
                // key falls through to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    if (!finished) {
                        new BaseDialog.Builder(getActivity())
                                .setTitle(ResourceUtils.getString("m4399_rec_pay_web_promot"))
                                .setCancelable(false)
                                .setMessage(ResourceUtils.getString("m4399_rec_pay_web_message"))
                                .setNegativeButton(ResourceUtils.getString("m4399_rec_pay_web_cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(ResourceUtils.getString("m4399_rec_pay_web_ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface promptDialog, int which) {
                                        promptDialog.dismiss();
                                        // Confirming closes the prompt, cancels the pay dialog and
                                        // reports the cancel; finished then stops any further
                                        // prompt or cancel report.
                                        dialog.cancel();
                                        callback.onCancelled();
                                        finished = true;
                                    }
                                })
                                .create()
                                .show();
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * payType is stored as "id" and later names the error events; for example, 5 gives
     * "pay.third.5.load_url".
     */
    public static NormalPayWebDialog newInstance(boolean cardType, String url, int payType) {
        Bundle args = new Bundle();
        args.putBoolean("card_type", cardType);
        args.putString("url", url);
        args.putInt("id", payType);

        final NormalPayWebDialog fragment = new NormalPayWebDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(WebPayCallback callback) {
        this.callback = callback;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void loadWebPage() {
        // Needs rootView to be inflated already.
        final WebView webView = (WebView) rootView.findViewById(ResourceUtils.getId("pay_webview"));
        final WebSettings settings = webView.getSettings();
        {
            settings.setJavaScriptEnabled(true);

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);

            // These settings enable DOM storage, file access and the app cache, on top of
            // JavaScript and zoom.
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            // Mixed content mode is available from API 21 on
            if (Build.VERSION.SDK_INT > 20) {
                // MIXED_CONTENT_NEVER_ALLOW blocks http resources inside https pages.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
        }
        webView.setWebViewClient(new NormalPayWebViewClient());

        // NOTE: Do not show webView until the page has finished loading.
        webView.setVisibility(View.INVISIBLE);
        // The URL comes from the fragment arguments set by newInstance.
        webView.loadUrl(getArguments().getString("url"));
    }

    private boolean containsUrl(String url, String targetFlag) {
        return StringUtils.contains(url, targetFlag);
    }

    private class NormalPayWebViewClient extends WebViewClient {

        /**
         * The spinner is dismissed and nulled only when it is showing; a hidden one stays
         * referenced and is dismissed in onDestroyView.
         */
        private void finishPay(WebView webView) {
            webView.stopLoading();

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            dismiss();

            finished = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Revealing the page on each finish is what ends the invisible state set in
            // loadWebPage.
            view.setVisibility(View.VISIBLE);
            if (progressDialog != null) {
                // hide rather than dismiss keeps the same spinner, so the next page start can show
                // it again.
                progressDialog.hide();
            }
            view.requestFocus();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Logger.debug("onPageStarted: " + url);

            // Pages that start after the pay has ended are stopped again.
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
                if (null != progressDialog) {
                    progressDialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The report holds the failing URL and a params string with the description when
            // present and the status code.
            final JSONObject object = new JSONObject();
            try {
                object.put("url", failingUrl);
                final RequestParams params = new RequestParams();
                if (description != null) {
                    params.put("errorResponse", description);
                }
                params.put("statusCode", errorCode);
                object.put("response", params.toString());

                EventReporter.report(String.format("pay.third.%s.load_url", "" + getArguments().getInt("id")), object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any load error ends the pay as a failure, after the event is reported.
            callback.onResult(7001, ResourceUtils.getString("m4399_rec_result_error_load_wap"));

            finishPay(view);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            final JSONObject object = new JSONObject();
            try {
                // SSL errors carry no failing URL, so the WebView's current URL is reported
                // instead.
                object.put("url", view.getUrl());
                final RequestParams params = new RequestParams();
                if (error != null) {
                    params.put("errorResponse", error.toString());
                }
                object.put("response", params.toString());

                EventReporter.report(String.format("pay.third.%s.load_url", "" + getArguments().getInt("id")), object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both buttons cancel the SSL handler, so the page is refused either way; unlike a
            // load error, this does not end the pay.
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
