/*
 * Shows the outcome of a coupon claim. Both outcomes toast the given message using the view's
 * context. On success the listener's button stays disabled; on error it is enabled again so the
 * user can retry.
 */
package cn.m4399.recharge.result;

import android.view.View;

import cn.m4399.operate.ToastUtils;

/**
 * 领取支付奖励券的结果：提示信息；成功后按钮保持不可用，失败时恢复可点击
 */
class ClaimCouponCallback implements CouponApi.CouponResultListener {
    final CouponClickListener clickListener;
    final View view;

    ClaimCouponCallback(CouponClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void onSuccess(String successMessage) {
        ToastUtils.show(view.getContext(), successMessage);
        clickListener.button.setEnabled(false);
    }

    @Override
    public void onError(String errorMessage) {
        ToastUtils.show(view.getContext(), errorMessage);
        clickListener.button.setEnabled(true);
    }
}
