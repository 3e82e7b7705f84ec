/*
 * Shows a countdown after an SMS payment, polls the server for the order's result once per tick
 * and hands a single PayResult to the listener. loadData sets the pay type, product, order id and
 * countdown length, and onStart starts a Countdown. Each onTick issues an inquiry, takes 1000 ms
 * off remainingMillis and redraws the seconds text. A success response makes handleInquiryResult
 * cancel the timer and report code 9000. Failed or empty inquiries report code 7003 only once
 * remainingMillis has reached zero; otherwise onFinish reports buildFinalResult. Every reporting
 * path checks and then sets resultNotified, so later paths stay silent.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.RechargeConfigLoader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.PayResultListener;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 短信支付后的倒计时界面
 * <p>计时期间每秒查询一次支付结果，计时结束仍未得到成功结果时回调最终结果
 */
public class SmsTimerFragment extends BaseFragment {

    private String payOrderId;
    private PayType product;
    private int payType;
    /**
     * Countdown length in ms, set by loadData and passed to Countdown in onStart; isTimerShown
     * needs it above 1.
     */
    private long totalMillis = 0;
    /**
     * Starts equal to totalMillis and loses a fixed 1000 on each tick; notifyTimeout acts only
     * once it is zero or below.
     */
    private long remainingMillis = 0;
    private PayResultListener resultListener;
    private Countdown timer;
    /**
     * Set when any JSON inquiry response arrives; for pay type 39 it chooses between the two final
     * results in buildFinalResult.
     */
    private boolean hasResponse;
    /**
     * Shared guard for the success, timeout and finish paths, so the listener receives a single
     * result.
     */
    private boolean resultNotified;

    /**
     * Localized prefix plus the product's configured hint; product must already be set by
     * loadData.
     */
    private String buildHint() {
        return getResString("m4399_rec_sms_hint_prefix") + product.detail.hint;
    }

    /**
     * Sends a GET to the pay-notify URL with the order id appended and a new client on each call;
     * the response goes to handleInquiryResult, and failures go to notifyTimeout.
     */
    private void inquirePayResult() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = cn.m4399.operate.ApiUrls.PAY_NOTIFY_URL
                + payOrderId;

        Logger.debug("inquiryPayResult, url: " + url);
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("inquiryPayResult, onFailure: [ statusCode=" + statusCode + ", " +
                        "errorResponse=" + errorResponse + "]");
                // A failed request with a JSON error body counts as a timeout, but notifyTimeout
                // ignores it while time remains, so polling goes on.
                notifyTimeout();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("inquiryPayResult, onSuccess: [ statusCode=" + statusCode + ", " +
                        "response=" + response + "]");
                // An empty JSON body is treated like a failure rather than as a response, so
                // hasResponse stays unchanged.
                if (response == null) {
                    notifyTimeout();
                } else {
                    handleInquiryResult(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("inquiryPayResult, onFailure: [ statusCode=" + statusCode + ", " +
                        "responseString=" + responseString + "]");
                // A failure with a non-JSON body is handled the same way as the JSON failure
                // above.
                notifyTimeout();
            }
        });
    }

    /**
     * Reports code 7003 with the product hint only when the countdown is used up and nothing has
     * been reported yet. Earlier failures fall through silently.
     */
    private void notifyTimeout() {
        if (remainingMillis <= 0 && !resultNotified) {
            PayResult result = new PayResult(payType, 7003,
                    getResultMessage(7003), payOrderId, buildHint());
            resultListener.onResult(result);
            resultNotified = true;
        }
    }

    /**
     * Result for a countdown that ended without a success. Pay type 39 gets 9002 with the
     * "inquiring" message if any response arrived, otherwise 3002 with the no-response hint. Every
     * other type gets 9002 with the product hint.
     */
    private PayResult buildFinalResult() {
        PayResult result;
        if (payType == 39) {
            if (hasResponse) {
                result = new PayResult(payType, 9002, getResString("m4399_rec_result_inquriying_result"),
                        payOrderId, buildHint());
            } else {
                String hint = getResString("m4399_rec_sms_hint_prefix") + this.getResString("m4399_rec_result_no_response_result");
                result = new PayResult(payType, 3002, getResultMessage(3002),
                        payOrderId, hint);
            }
        } else {
            result = new PayResult(payType, 9002, getResultMessage(9002),
                    payOrderId, buildHint());
        }
        return result;
    }

    /**
     * Shows remaining whole seconds, e.g. remainingMillis 14000 gives "14", inserted into the
     * timer template through StringUtils.formatStyled with a color span. Does nothing when the
     * view is missing or isTimerShown is false.
     */
    private void updateTimerText() {
        TextView timerTv = (TextView) findView("left_time_text");
        if (timerTv == null || !isTimerShown()) {
            return;
        }
        timerTv.setVisibility(View.VISIBLE);
        String sec = String.valueOf(remainingMillis / 1000);
        CharacterStyle[] seconds = new CharacterStyle[]{new ForegroundColorSpan(-33001)};
        SpannableStringBuilder message = StringUtils.formatStyled(sec, getResString("m4399_rec_duanxin_timer"), seconds);
        timerTv.setText(message);
    }

    protected void initViews() {
        initNavBar();
    }

    /**
     * Sets the bar title from the product detail and hides the help icon.
     */
    private void initNavBar() {
        navBar = (RechargeNavBarView) findView("nav");
        navBar.setLeftText(product.detail.title);
        navBar.setHelpVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {

            }
        });
    }

    private boolean isTimerShown() {
        return totalMillis > 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // When finishIfExpired returns true, the base view is returned and no layout is inflated.
        if (finishIfExpired()) {
            return super.onCreateView(inflater, root, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_duanxin_timer"), root, false);
        initViews();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 界面再次启动时沿用已在计时的倒计时
        if (timer == null) {
            // Ticks every 1000 ms, matching the fixed 1000 ms step onTick takes off
            // remainingMillis.
            timer = new Countdown(totalMillis, 1000);
            timer.start();
        }
    }

    @Override
    protected void loadData() {
        // Pay types 54 and 39 use a fixed 3000 ms. Other types use the product timeout in seconds,
        // e.g. 20 gives 20000 ms. getArguments must hold the "porder" order id.
        payType = getState();
        product = RechargeConfigLoader.getModel(payType);
        payOrderId = getArguments().getString("porder");
        if (payType == 54 || payType == 39) {
            totalMillis = 3 * 1000;
        } else {
            totalMillis = product.detail.timeout * 1000;
        }
        // if zero, set the default timeout 15s
        if (totalMillis == 0) {
            totalMillis = 15 * 1000;
        }
        // remainingMillis must start equal to totalMillis before onStart creates the timer.
        remainingMillis = totalMillis;
    }

    /**
     * Must be called before the timer starts, because every result path calls the listener without
     * a null check.
     */
    public void setResultListener(PayResultListener listener) {
        this.resultListener = listener;
    }

    private class Countdown extends CountDownTimer {

        public Countdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // A result already reported by the success or timeout path suppresses the final one.
            if (resultNotified) {
                return;
            }
            resultListener.onResult(buildFinalResult());
            resultNotified = true;
        }

        @Override
        public void onTick(long milli) {
            // Polling stops once remainingMillis reaches zero; the decrement is a fixed second,
            // not the value of milli.
            if (remainingMillis > 0) {
                inquirePayResult();
                remainingMillis -= 1000;
                updateTimerText();
            }
        }
    }

    /**
     * Any parsed response sets hasResponse. A response is acted on only when upstat is 1, and
     * success also needs order_stat "1" and stat "success". Other statuses leave the polling
     * running.
     */
    private void handleInquiryResult(JSONObject response) {
        hasResponse = true;
        if (response.optInt("upstat") != 1) {
            return;
        }
        boolean isOrderPaySuccess = response.optString("order_stat").equals("1")
                && response.optString("stat").equals("success");
        if (isOrderPaySuccess) {
            // Cancelling first stops further inquiries and keeps onFinish from producing a second
            // result.
            timer.cancel();
            PayResult result = new PayResult(payType, 9000,
                    getResultMessage(9000), payOrderId, "");
            if (!resultNotified) {
                resultListener.onResult(result);
                resultNotified = true;
            }
        }
    }
}
