/*
 * Pays by SMS. startPay places the order for this channel. On success it records and reports the
 * order id, sends the text that the response specifies to the number it gives, and shows the
 * waiting timer. On failure the error is logged; a 4002 code ends the payment as SERVER_ERROR, and
 * other codes show a toast.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.HttpTask;
import cn.m4399.operate.PayRequest;
import cn.m4399.operate.PaymentStep;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 短信支付（79/80/81）：下单后按应答的号码 sms_to 发送内容 sms_body，再进入倒计时页等待到账
 */
public class SmsPay extends BasePay {

    public SmsPay(FragmentActivity activity, int payChannel) {
        super(activity, payChannel);
        payProcessor = new PaymentStep();
    }

    @Override
    protected boolean startPay() {
        final RequestParams params = buildParams(String.valueOf(payChannel), order);
        new HttpTask<JSONObject>(activity, new PayRequest(params), new HttpTask.Callback<JSONObject>() {
            @Override
            public void onResult(boolean success, int code, String msg, JSONObject result) {
                if (success) {
                    orderId = result.optString("order");
                    reportOrder();
                    // Both the destination number and the message body come from the order
                    // response.
                    SmsManager.getDefault().sendTextMessage(result.optString("sms_to"), null,
                            result.optString("sms_body"), null, null);
                    showSmsTimer();
                } else {
                    logPayError(params, result, code);
                    if (code == 4002) {
                        onPayResult(PayResult.SERVER_ERROR);
                    } else {
                        showErrorToast(msg);
                    }
                }
            }
        }).start(getString("m4399_rec_on_processing"));
        // Returns true once the request has started; the outcome arrives in the callback.
        return true;
    }

    /**
     * Lets the payment framework create this class for a given channel id.
     */
    public static class SmsPayFactory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payChannel) {
            return new SmsPay(activity, payChannel);
        }
    }
}
