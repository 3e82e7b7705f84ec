/*
 * Provides the card payment channel on top of WebPayImpl. It adds two card fields from the order
 * to the request parameters and shows the pay page in a CardlPayWebDialog wired to the inherited
 * webCallback. When the request URL and the server's JSON reply come back, it maps them to a
 * result code. Before passing the result on, it swaps in fixed tip messages for codes 9001 and
 * 7001. CardPayFactory lets BasePay create this channel.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.RechargeInputValidator;
import cn.m4399.operate.StringUtils;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class CardPay extends WebPayImpl {
    public CardPay(FragmentActivity activity, int payChannel) {
        super(activity, payChannel);

        payProcessor = new RechargeInputValidator();
    }

    @Override
    protected RequestParams buildParams(String pmod, Order order) {
        final RequestParams params = super.buildParams(pmod, order);
        // On top of the parameters built by the superclass, kastr carries the order's extra info
        // and kapwd carries its remark.
        params.put("kastr", order.getExtraInfo());
        params.put("kapwd", order.getRemark());

        return params;
    }

    @Override
    public void showPayDialog(int id, String url) {
        // The URL goes into the dialog's arguments, while the callback is set on the instance and
        // must be set before the dialog's pages start loading.
        final CardlPayWebDialog webDialog = CardlPayWebDialog.newInstance(url);
        webDialog.setCallback(webCallback);
        webDialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
    }

    @Override
    protected void handlePayResult(String requestUrl, JSONObject info) {
        int code = 0;
        String detail = "";

        // A "msg=" anywhere in the request URL marks the outcome as an error, which blocks the
        // success branch even when info says success.
        final boolean containsError = StringUtils.contains(requestUrl, "msg=");

        if (info != null) {
            // For example, stat "success", order_stat "1" and a URL without "msg=" give 9000; a
            // URL with "msg=" and "card-99" gives 9001; any other URL with "msg=" gives 7001. Any
            // remaining case leaves code 0 with an empty detail.
            if (info.optString("stat").equals("success") && info.optString("order_stat").equals("1") && !containsError) {
                code = 9000;
                detail = getResultMessage(9000);
            } else if (containsError && StringUtils.contains(requestUrl, "card-99")) {
                code = 9001;
                detail = getResultMessage(9001);
            } else if (containsError) {
                code = 7001;
                // A JSON null "msg" counts as absent, so the fallback message is used.
                if (info.has("msg") && !info.isNull("msg")) {
                    detail = info.optString("msg");
                } else {
                    detail = getResultMessage(7001);
                }
            }
        } else {
            // A missing reply is a failure with empty detail; onPayResult then fills in the card
            // error tip.
            code = 7001;
        }

        onPayResult(new PayResult(payChannel, code, detail, orderId, null));
    }

    @Override
    public void onPayResult(PayResult result) {
        // The tip string replaces whatever detail handlePayResult set, including a server "msg",
        // before the superclass delivers the result.
        if (result.getResultCode() == 9001) {
            result.setMessage(BasePay.getString("m4399_rec_card_delay_tips"));
        } else if (result.getResultCode() == 7001) {
            result.setMessage(BasePay.getString("m4399_rec_card_error_tips"));
        }
        super.onPayResult(result);
    }

    public static class CardPayFactory implements BasePay.PayFactory {

        @Override
        public BasePay create(FragmentActivity activity, int payChannel) {
            return new CardPay(activity, payChannel);
        }
    }
}
