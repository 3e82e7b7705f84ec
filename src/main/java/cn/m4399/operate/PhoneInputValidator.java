/*
 * Adds a phone check to the base order check, using the number held by SdkActivityHolder, and
 * shows a separate toast for each kind of failure.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.widget.ToastUtil;

/**
 * 话费支付前的校验：订单有效，且已填 11 位、以 1 开头的手机号
 */
public class PhoneInputValidator extends PaymentStep {

    @Override
    public boolean validate(Context context, Order order, int typeId) {
        if (!super.validate(context, order, typeId)) {
            return false;
        }
        // Length is checked before the prefix, so "123" fails on length, and "10000000000" passes
        // both checks.
        String phone = SdkActivityHolder.getPhone();
        if (phone == null || phone.length() != 11) {
            ToastUtil.show(context, ResourceUtils.getString("m4399_ope_perfect_info_phone_length_wrong"), 2000);
            return false;
        }
        if (!phone.startsWith("1")) {
            ToastUtil.show(context, ResourceUtils.getString("m4399_ope_bind_phone_wrong_format"), 2000);
            return false;
        }
        return true;
    }
}
