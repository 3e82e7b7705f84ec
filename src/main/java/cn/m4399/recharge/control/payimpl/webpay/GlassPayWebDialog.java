package cn.m4399.recharge.control.payimpl.webpay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.WebPayCallback;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay via weixin, whose page is opened by starting an Intent for its scheme.
 */
public class GlassPayWebDialog extends DialogFragment {
    /**
     * finished is set by finishPay and makes onCancel and later page starts no-ops.
     */
    private boolean finished = false;
    private FtnnProgressDialog progressDialog;

    /**
     * redirectPending and redirectUrl are set only after the weixin app launch succeeds; onResume
     * reads both when the user comes back.
     */
    private boolean redirectPending;
    private String redirectUrl;

    private View rootView;
    private WebPayCallback callback;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (finished) {
            return;
        }
        // Reported only while no result has been delivered.
        this.callback.onCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The dialog cannot be cancelled by back or outside touch; it ends through finishPay or
        // onResume.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For a dead activity, nothing is inflated and no page is loaded.
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_page_pay_web"), container, false);
        // Created but not shown; a non-null, non-showing spinner tells onPageStarted to show one.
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

    @Override
    public void onResume() {
        super.onResume();

        // Back from the weixin app: hand the scheme url over to the callback.
        if (redirectPending) {
            dismiss();
            callback.onResultUrl(redirectUrl);
        }
    }

    public static GlassPayWebDialog newInstance(String url) {
        Bundle args = new Bundle();
        // The URL travels in the fragment arguments; the callback must be set separately with
        // setCallback.
        args.putString("url", url);

        final GlassPayWebDialog fragment = new GlassPayWebDialog();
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
        webView.setWebViewClient(new GlassPayWebViewClient());

        webView.setVisibility(View.INVISIBLE);

        final Map<String, String> headers = new HashMap<>();
        // Extra headers passed to loadUrl go only with this first request, not with later
        // navigations.
        headers.put("Referer", "http://pay.vendor.example");
        webView.loadUrl(getArguments().getString("url"), headers);
    }

    private boolean containsUrl(String url, String targetFlag) {
        return StringUtils.contains(url, targetFlag);
    }

    private class GlassPayWebViewClient extends WebViewClient {

        /**
         * Nulls the spinner so later page starts cannot show a new one; finished is set last.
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
            // A finished pay may still see page starts, which are stopped again.
            if (finished) {
                finishPay(webView);
                return;
            }

            if (containsUrl(url, "pay_info_display.php")) {
                callback.onResult(4000, PayResult.messageOf(4000));
                finishPay(webView);
            } else {
                final String message = ResourceUtils.getString("m4399_rec_launching_wxapp");
                // showProgress puts a showing dialog in the field, so repeated page starts do not
                // stack spinners.
                if (null != progressDialog && !progressDialog.isShowing()) {
                    progressDialog = FtnnProgressDialog.showProgress(getActivity(), message);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.warn("%s, %s", description, failingUrl);

            if (failingUrl.startsWith("weixin://")) {
                final Intent intent = new Intent();
                try {
                    intent.setData(Uri.parse(failingUrl));
                    // startActivity throws if no installed app can handle the URL, and that
                    // exception is caught below.
                    startActivity(intent);
                } catch (Exception e) {
                    final JSONObject object = new JSONObject();
                    try {
                        // Any extras on the intent are included in the launch-failure report
                        // together with the exception text.
                        final Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            object.put("params", bundle.toString());
                        }
                        object.put("reason", e.toString());
                        EventReporter.report("pay.third.wechat.launch_app", object);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    // The weixin app could not be opened: the pay fails, no return to wait for.
                    callback.onResult(7001, ResourceUtils.getString("m4399_rec_wx_install_tips"));
                    finishPay(view);
                    return;
                }

                // Reached only after startActivity returned; finishPay is not called, so the
                // fragment waits for onResume to finish the pay.
                redirectUrl = failingUrl;
                redirectPending = true;
            } else {
                // Any other load error is reported with its status code, description when present,
                // and URL, then ends the pay as a failure.
                final JSONObject object = new JSONObject();
                try {
                    final RequestParams params = new RequestParams();
                    params.put("statusCode", errorCode);
                    if (description != null) {
                        params.put("errorResponse", description);
                    }
                    params.put("url", failingUrl);
                    object.put("response", params.toString());

                    EventReporter.report("pay.third.wechat.request_scheme", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onResult(7001, ResourceUtils.getString("m4399_rec_wx_pay_failed_miss_protocol"));

                finishPay(view);
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Both buttons cancel the SSL handler, so the page with the certificate error is
            // refused; the alert only tells the user.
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
