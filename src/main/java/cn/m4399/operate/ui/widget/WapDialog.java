/*
 * Title-less dialog that loads a URL in a WebView under a title bar whose close button dismisses
 * it. JavaScript is enabled, and a plain WebViewClient keeps link navigation inside the WebView.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 在对话框里打开一个网页，标题栏带关闭按钮；网页内的跳转留在对话框里
 */
public class WapDialog extends Dialog {

    public WapDialog(Context context, String url) {
        // The short form uses an empty title.
        this(context, url, "");
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WapDialog(Context context, String url, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_wap_dialog"), null);
        setContentView(root);
        ((TextView) root.findViewById(ResourceUtils.getId("m4399_ope_wap_title"))).setText(title);
        root.findViewById(ResourceUtils.getId("m4399_ope_wap_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Loading starts here in the constructor, before show() is called.
        WebView webView = (WebView) root.findViewById(ResourceUtils.getId("m4399_ope_wap_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
