/*
 * Checks a card-payment order before it is submitted. The serial and password must both be
 * non-empty, the pay type must be known to RechargeConfigLoader, and for type ids listed in
 * serialRules both lengths must match exactly. Each failure except an unknown type shows a
 * two-second toast; every failure returns false.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.widget.ToastUtil;

/**
 * 充值用户输入校验器。
 */
public class RechargeInputValidator implements RechargeValidator {

	// 充值卡相关配置
	public static final int serialRules[][] = { { 160, 16, 16 }, { 161, 17, 18 }, { 162, 15, 19 },
			{ 163, 19, 18 }, { 222, 16, 16 } };

	@Override
	public boolean validate(Context context, Order order, int typeId) {
		if (order == null) {
			ToastUtil.show(context, ResourceUtils.getString("m4399_rec_error_order"), 2000);
			return false;
		}

		// The card serial travels in the order's extra info, and the password in its remark.
		String serial = order.getExtraInfo();
		String psword = order.getRemark();
		if (StringUtils.isEmpty(serial) || StringUtils.isEmpty(psword)) {
			ToastUtil.show(context, ResourceUtils.getString("m4399_rec_empty_serial_passwd"), 2000);
			return false;
		}

		PayType item = RechargeConfigLoader.getModel(typeId);
		// An unknown type id fails without a toast.
		if (item == null) {
			return false;
		}

		int serialLen, psLen;
		// Each serialRules row is {type id, serial length, password length}; for example, type 161
		// needs a 17-character serial and an 18-character password. Types not listed pass with any
		// non-empty lengths.
		for (int i = 0; i < serialRules.length; i++) {
			if (serialRules[i][0] == typeId) {
				serialLen = serialRules[i][1];
				psLen = serialRules[i][2];
				if (serialLen != serial.length()) {
					// Both required lengths go into the message, whichever of the two checks
					// failed.
					ToastUtil.show(context,
							String.format(ResourceUtils.getString("m4399_rec_error_serial"), item.detail.name,
									serialLen, psLen), 2000);
					return false;
				}
				if (psLen != psword.length()) {
					ToastUtil.show(context,
							String.format(ResourceUtils.getString("m4399_rec_error_psword"), item.detail.name,
									serialLen, psLen), 2000);
					return false;
				}
			}
		}
		return true;
	}

}
