/*
 * Starts a claim for the shown coupon offer when the claim button is tapped.
 */
package cn.m4399.recharge.result;

import android.view.View;
import android.widget.Button;

class CouponClickListener implements View.OnClickListener {
    final Button button;
    final CouponInfo info;

    CouponClickListener(CouponCallback couponCallback, Button button, CouponInfo info) {
        this.button = button;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        // Disabled before the request, so repeated taps cannot send a second claim while one is in
        // flight.
        button.setEnabled(false);
        CouponApi.claimCoupon(view.getContext(),
                info.id,
                new ClaimCouponCallback(this, view));
    }
}
