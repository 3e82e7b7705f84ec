/*
 * A concrete class rather than an interface, so callers override only the hooks they need.
 * CustomWebActivity overrides onClose, while UserCenterActivity and CouponListFragment use it
 * directly for the defaults.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.operate.Logger;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;

/**
 * CustomWebFragment 的网页事件回调；默认：记录日志，SSL 错误取消加载，关闭时回退一页或结束页面
 */
public class CustomWebCallback {

    public void onLoadResource(CustomWebFragment fragment, WebView view, String url) {
        Logger.verbose("load resource: %s", url);
    }

    public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon) {
        Logger.debug("page started: %s", url);
    }

    public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
        Logger.debug("page finished: %s", url);
    }

    public void onPageReady(CustomWebFragment fragment) {
        Logger.debug("page ready: %s", fragment);
    }

    public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description,
                                String failingUrl) {
        Logger.warn("page error %d (%s): %s", errorCode, description, failingUrl);
    }

    public void onReceivedSslError(CustomWebFragment fragment, WebView view, SslErrorHandler handler, SslError error) {
        Logger.warn("ssl error: %s", error);
        // cancel stops the load, so a page with a certificate error is not shown unless a subclass
        // overrides this.
        handler.cancel();
    }

    public boolean shouldOverrideUrlLoading(CustomWebFragment fragment, WebView view, String url) {
        // Returning false leaves the URL to the WebView to load in place.
        return false;
    }

    public void onClose(CustomWebFragment fragment) {
        // If the fragment is detached, closing does nothing.
        if (fragment.getActivity() != null) {
            AccountCenterHelper.goBack(fragment.getActivity());
        }
    }
}
