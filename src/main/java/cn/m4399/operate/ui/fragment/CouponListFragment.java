/*
 * Configures the inherited web page just before its view is created, so the URL, title, container
 * and callback are in place when CustomWebFragment builds the view.
 */
package cn.m4399.operate.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;

/**
 * 我的优惠券页（网页）。参数 URL_ARG 是网页地址时直接打开，否则打开游戏配置的优惠券地址。
 */
public class CouponListFragment extends CustomWebFragment {
    public static final String URL_ARG = "coupon_list_url";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = getArguments() == null ? null : getArguments().getString(URL_ARG);
        if (url == null || !url.startsWith("http")) {
            url = OperateSession.getInstance().getGameInfo().getCouponUrl();
        }
        setUrl(url);
        setLeftTitle(ResourceUtils.getString("m4399_ope_coupon"));
        setContainerId(ResourceUtils.getId("framelayout"));
        setListener(new CustomWebCallback());
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
