/*
 * Implemented by the recharge screen so that payment code can swap in or overlay fragments for a
 * channel.
 */
package cn.m4399.operate;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * 支付实现把页面交回充值界面：结果页替换当前页，等待页（倒计时）叠加显示；payChannel 为页面所属的渠道
 */
public interface FragmentHost {
    void replaceFragment(BaseFragment fragment, int payChannel);

    void showFragment(BaseFragment fragment, int payChannel);
}
