/*
 * Provides the phone payment channel on top of NormalWebPayImpl, with a PhoneInputValidator as its
 * payProcessor. When a result arrives, it first stores the registered phone, if there is one, in
 * the default shared preferences. It then maps the reply to a result: a missing reply gives 7001
 * and a clean success gives 9000. A request URL containing "msg=" is handed to the superclass's
 * handling instead. PhonePayFactory lets BasePay create this channel.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PhoneInputValidator;
import cn.m4399.operate.SdkActivityHolder;
import cn.m4399.operate.StringUtils;
import cn.m4399.recharge.model.PayResult;

import org.json.JSONObject;

public class PhonePay extends NormalWebPayImpl {

    public PhonePay(FragmentActivity activity, int payChannel) {
        super(activity, payChannel);
        payProcessor = new PhoneInputValidator();
    }

    @Override
    protected void handlePayResult(String requestUrl, JSONObject info) {
        int code = 0;
        String detail = "";

        // "msg=" in the request URL marks an error reply and blocks the success branch.
        final boolean containsError = StringUtils.contains(requestUrl, "msg=");

        // The phone is saved before any branch runs, so it is stored whatever the outcome; apply
        // writes it in the background.
        if (SdkActivityHolder.getRegisterPhone() != null) {
            PreferenceManager.getDefaultSharedPreferences(OperateSession.getInstance().getContext()).edit().putString("REGISTERPHONE", SdkActivityHolder.getRegisterPhone()).apply();
        }


        if (info == null) {
            code = 7001;
            detail = getResultMessage(7001);
        } else if (info.optString("stat").equals("success") && info.optString("order_stat").equals("1") && !containsError) {
            code = 9000;
            detail = getResultMessage(9000);
        } else if (containsError) {
            // The superclass produces the result for error URLs, so this method returns without
            // emitting its own.
            super.handlePayResult(requestUrl, info);
            return;
        }


        // A reply that is neither a success nor an error URL reaches here with code 0 and an empty
        // detail.
        onPayResult(new PayResult(payChannel, code, detail, orderId, null));
    }

    public static class PhonePayFactory implements BasePay.PayFactory {
        @Override
        public PhonePay create(FragmentActivity activity, int payChannel) {
            return new PhonePay(activity, payChannel);
        }
    }
}
