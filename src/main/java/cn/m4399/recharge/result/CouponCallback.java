/*
 * Fills the payment-success page from a fetched coupon offer. It sets the text fields, shows or
 * hides the coupon frame, and sets up the claim button with its click handler.
 */
package cn.m4399.recharge.result;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

class CouponCallback implements CouponApi.CouponInfoListener {
    final PaySuccessFragment fragment;

    CouponCallback(PaySuccessFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCouponInfo(CouponInfo couponInfo) {
        // setTextById skips empty values, so a missing tip or quota leaves its view as it was. The
        // condition and period lines are always shown, because the format text keeps them
        // non-empty.
        fragment.setTextById("m4399_ope_id_tv_tip", couponInfo.tips);
        fragment.setTextById("m4399_ope_id_tv_quota", couponInfo.quota);
        fragment.setTextById("m4399_ope_id_tv_condition",
                String.format(BaseFragment.getResString("m4399_ope_message_pay_success_condition"),
                        couponInfo.minRecharge));
        fragment.setTextById("m4399_ope_id_tv_period",
                String.format(BaseFragment.getResString("m4399_ope_message_pay_success_period"),
                        couponInfo.expireTime));

        // The whole coupon frame hides when quota is empty.
        fragment.findView("m4399_ope_id_fl_coupon")
                .setVisibility(
                        TextUtils.isEmpty(couponInfo.quota) ? View.GONE : View.VISIBLE);

        Button button = (Button) fragment.findView("m4399_ope_id_btn_get_coupon");
        // The button shows only for type 1. optInt yields 0 for a missing type, which hides it.
        // The click listener is attached either way.
        button.setVisibility(couponInfo.type == 1 ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new CouponClickListener(this, button, couponInfo));
    }
}
