/*
 * Base fragment for pages that lazily add an error overlay to rootView. Subclasses must set
 * rootView before calling showErrorLayout. The overlay is inflated once and reused, and each call
 * only changes its mode and retry listener.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.widget.NetworkErrorView;

/**
 * 页面出错时在 rootView 上盖一层错误提示，点击重试
 */
public abstract class AbsErrorLayoutFragment extends Fragment {
    protected View rootView;
    private NetworkErrorView errorLayout;

    /**
     * @param unavailable true 显示“服务不可用”，false 显示“网络异常”
     * @param retryListener 点击提示时调用
     */
    protected void showErrorLayout(boolean unavailable, View.OnClickListener retryListener) {
        // If rootView is null or not a ViewGroup, nothing is shown and no error is raised.
        if (!(rootView instanceof ViewGroup)) {
            return;
        }
        if (errorLayout == null) {
            // It is inflated with attachToRoot false and then added explicitly as the last child,
            // so it is drawn above the page's existing children.
            errorLayout = (NetworkErrorView) LayoutInflater.from(rootView.getContext())
                    .inflate(ResourceUtils.getLayoutId("m4399_ope_error_layout"), (ViewGroup) rootView, false);
            errorLayout.setCheckBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check button opens the system settings screen, separate from the retry
                    // click on the overlay itself.
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            });
            ((ViewGroup) rootView).addView(errorLayout);
        }
        if (unavailable) {
            errorLayout.showUnavailable();
        } else {
            errorLayout.showNoNetwork();
        }
        // The retry listener is replaced on every call, so only the latest one runs.
        errorLayout.setOnClickListener(retryListener);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    public Context getContext() {
        return getActivity();
    }

    protected void hideErrorLayout() {
        // Does nothing if the overlay was never shown.
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
    }
}
