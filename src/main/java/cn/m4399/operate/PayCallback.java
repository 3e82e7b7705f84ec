/*
 * Adapts the FragmentHost calls to two callbacks: replaceFragment forwards to onResult and
 * showFragment to onCancel, so implementers only write those two methods.
 */
package cn.m4399.operate;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * 充值页面收取支付实现交回的页面：onResult 收结果页，onCancel 收等待页
 */
public interface PayCallback extends FragmentHost {
    void onResult(BaseFragment fragment, int payChannel);

    void onCancel(BaseFragment fragment, int payChannel);

    @Override
    default void replaceFragment(BaseFragment fragment, int payChannel) {
        onResult(fragment, payChannel);
    }

    @Override
    default void showFragment(BaseFragment fragment, int payChannel) {
        onCancel(fragment, payChannel);
    }
}
