/*
 * Drives one payment through a fixed sequence that subclasses plug into. pay stores the order and
 * host, lets the channel config or validator block the payment, locks any coupon, then calls the
 * subclass's startPay. A subclass posts the order with buildParams, sets orderId, calls
 * reportOrder, and finally routes a PayResult into onPayResult, sometimes through showSmsTimer.
 * onPayResult records launch history and stats, shows a result fragment, unlocks the coupon with a
 * status derived from the result code, and dispatches the outcome on the main thread. order,
 * fragmentHost and orderId are filled during this flow, so methods reading them only work after
 * pay and the server reply.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.result.PaySuccessFragment;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePay {
    /**
     * 查找资源id
     * @param resName 资源名
     * @param resType 资源类型
     * @return 资源文件id
     */
    public static int findResourceId(String resName, String resType) {
        // Lookup is delegated to ResourceUtils by name and type; findIdResource below fixes the
        // type to "id".
        return ResourceUtils.getResourceId(resName, resType);
    }

    public static int findIdResource(String name) {
        return findResourceId(name, "id");
    }

    public static String getString(String name) {
        return ResourceUtils.getString(name);
    }

    protected FragmentHost fragmentHost;
    protected FragmentActivity activity;
    protected PayType payConfig;
    /**
     * The subclass constructor must assign this before pay, because isPayAllowed calls it
     * directly; QQPay sets a PaymentStep.
     */
    protected RechargeValidator payProcessor;
    protected Order order;
    /**
     * The channel number selects payConfig, is sent as pay_type by QQPay, and is passed to the
     * fragment host with every fragment shown.
     */
    protected int payChannel;
    /**
     * Server order number, set by the subclass from the server reply and then read by
     * reportCancel, reportOrder, the stats calls and the SMS timer.
     */
    protected String orderId;

    public BasePay(FragmentActivity activity, int payChannel) {
        this.activity = activity;
        this.payChannel = payChannel;
        // The channel's config supplies both the availability flag and the instruction text used
        // by interceptPayment.
        this.payConfig = RechargeConfigLoader.getModel(payChannel);
    }

    /**
     * 支付结束后的回调，子类可重写
     */
    public void onPayEnd() { }

    public interface PayFactory {
        BasePay create(FragmentActivity activity, int payChannel);
    }

    /**
     * 支付前的验证逻辑
     */
    protected boolean isPayAllowed() {
        return payProcessor.validate(activity, order, payChannel);
    }

    /**
     * Returns true when payment must stop. If the config reports available, the instruction dialog
     * is shown and nothing is paid; otherwise the validator decides, and a failed validation stops
     * the payment.
     */
    protected boolean interceptPayment() {
        if (payConfig.isAvailable()) {
            showInstructionDialog(payConfig.detail.instruction);
            return true;
        } else {
            return !isPayAllowed();
        }
    }

    protected void reportCancel() {
        StatsReporter.getInstance().report(orderId);
    }

    private void startPayment(Order order, FragmentHost host) {
        this.order = order;
        this.fragmentHost = host;

        // Interception runs after order and host are stored, so the validator sees the current
        // order.
        if (interceptPayment()) {
            return;
        }

        // 权益券先锁定，成功后才支付
        CouponHelper payDetail = this.order.getPayInfo();
        // Only orders with pay detail go through coupon locking; the progress dialog stays up
        // until the lock callback returns and is dismissed on success and failure alike.
        if (this.order.getPayDetail() != null) {
            final FtnnProgressDialog dialog = FtnnProgressDialog.showProgress(activity,
                    ResourceUtils.getString("m4399_rec_coupon_consuming_message"));
            payDetail.lockCoupon(this.order, new ResultCallback() {
                @Override
                public void onResult(AuthResult result) {
                    if (result.isSuccess()) {
                        // The mark returned by the lock is stored before startPay, because
                        // buildParams sends it as "mark" and the result fragment shows it.
                        BasePay.this.order.setMark(result.getData());
                        startPay();
                    } else {
                        Toast.makeText(BasePay.this.activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            startPay();
        }
    }

    /**
     * 在主线程分发支付结果通知
     * @param res 结果值
     */
    private void sendPayResultBroadcast(final PayResult res) {
        // Posting to the main looper lets this be called from any thread while the notifier always
        // runs on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Pending is reported to listeners as OK, the same as success.
                boolean isOK = res.isSuccess()||res.isPending();
                PayReporter.Notifier.dispatch(isOK, res.getResultCode(), res.getMessage());
            }

        });
    }

    private void showResultFragment(PayResult resultCode) {
        Bundle args = new Bundle();
        args.putParcelable("pay_result", resultCode);
        args.putString(PaySuccessFragment.ARG_MARK, order.getMark());
        BaseFragment f;
        // Success gets PaySuccessFragment; every other result, pending included, gets
        // PayResultFragment, both with the result and the order mark as arguments.
        if (resultCode.isSuccess()) {
            f = new PaySuccessFragment();
        } else {
            f = new PayResultFragment();
        }
        f.setArguments(args);
        fragmentHost.replaceFragment(f, payChannel);
    }

    protected void showInstructionDialog(String text) {
        String sTitle = getString("m4399_rec_mt_title");
        String sChannel = getString("m4399_rec_mt_channel");
        // The title resource is used as a format string with the channel name as its argument.
        String sTitleFmt = String.format(sTitle, sChannel);
        // set dialog message
        LayoutInflater inflater = LayoutInflater.from(activity);
        int resId = ResourceUtils.getLayoutId("m4399_rec_dialog_instruction");
        ViewGroup layout = (ViewGroup) inflater.inflate(resId, null);
        TextView txt = (TextView) layout.findViewById(findIdResource("instruction"));
        if (txt != null) {
            // The text is rendered as HTML; if the layout has no "instruction" view the dialog
            // shows without it.
            txt.setText(StringUtils.toHtml(text));
        }

        BaseDialog.Builder alert = new BaseDialog.Builder(activity);

        // Only a cancel button is set, and it just closes the dialog, so the payment stays
        // unstarted.
        alert.setCustomView(layout)
             .setTitle(sTitleFmt)
             .setNegativeButton(getString("m4399_rec_call_cancel"),
                     new DialogInterface.OnClickListener() {

                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                         }

                     });

        alert.create().show();
    }

    public void showSmsTimer() {
        Bundle args = new Bundle();
        // The fragment gets the server order number under "porder" and passes its result to
        // onPayResult, so orderId must be set before this runs.
        args.putString("porder", this.orderId);
        SmsTimerFragment f = new SmsTimerFragment();
        f.setArguments(args);
        f.setResultListener(new ResultListener() {
            @Override
            public void onResult(PayResult data) {
                onPayResult(data);
            }
        });
        fragmentHost.showFragment(f, payChannel);
    }

    public void pay(Order order, FragmentHost host) {
        startPayment(order, host);
    }

    /**
     * 发起具体支付，由子类实现
     */
    protected boolean startPay() {
        // Does nothing and returns false; QQPay calls it first and goes on only when it returns
        // false.
        return false;
    }

    /**
     * 上报订单信息
     */
    protected void reportOrder() {
        // The history record is built from the channel number and server order number, so call
        // this only after orderId is set.
        HistoryOrder rr = order.buildRequest(String.valueOf(payChannel), orderId);
        StatsReporter.getInstance().report(rr);
    }

    /**
     * 构造RequestParams
     * @return params
     */
    protected RequestParams buildParams(String pay_type, Order order) {
        final RequestParams params = new RequestParams();

        params.put("pay_type", pay_type);
        params.put("uid", order.getUid());
        params.put("uname", order.getUname());
        params.put("token", order.getToken());
        params.put("server", order.getServer());
        params.put("game_union", RechargeSettings.getInstance().getGameUnion());
        params.put("game_name", RechargeSettings.getInstance().getGameName());
        // mark holds the coupon lock result set in startPayment, or whatever the order held
        // before.
        params.put("mark", order.getMark());
        params.put("pay_money", order.getDisplayAmount());
        params.put("jelock", "1");
        // The session id is sent as subject with its space characters removed.
        params.put("subject", order.getSessionId().replace(" ", "").replace(" ", ""));
        params.put("sdk_sign", order.sign(pay_type));
        params.put("phone", SdkActivityHolder.getPhone());
        params.put("device", SdkActivityHolder.getDeviceInfo().getDeviceId());
        return params;
    }

    /**
     * 显示订单错误
     * @param errMsg 错误内容
     */
    public void showErrorToast(String errMsg) {
        String str = getString("m4399_rec_result_order_error");
        if (!StringUtils.isEmpty(errMsg)) {
            // For example errMsg "timeout" yields the base message followed by "（timeout）"; a null
            // or empty message leaves the base text alone.
            str += "（" + (String.format("%1$s", errMsg)) + "）";
        }
        ToastUtil.show(activity, str, 2000);
    }

    /**
     * 处理充值成功和处理中的情况
     * @param res 支付结果代码
     */
    public void handlePayState(PayResult res) {
        // Only success or pending records this channel in the launch history and bumps its count.
        if (res.isSuccess() || res.isPending()) {
            LaunchHistory.setType(payChannel);
            LaunchHistory.increaseTimes();
        }
    }

    /**
     * 支付之后的调用
     * @param result 支付结果
     */
    public void onPayResult(PayResult result) {
        LaunchHistory.setRecordEnabled(true);
        handlePayState(result);

        // Stats: code 9000 reports status 1, 9001 and 9002 report nothing, and any other code,
        // 6001 included, reports 2.
        int resultCode = result.getResultCode();
        if (resultCode == 9000) {
            // 支付成功 report 1
            StatsReporter.getInstance().report(orderId, 1);
        } else if (resultCode != 9001 && resultCode != 9002) {
            StatsReporter.getInstance().report(orderId, 2);
        }

        // The result screen and the onPayEnd hook run before the coupon unlock and the broadcast.
        showResultFragment(result);
        onPayEnd();

        int couponStatus = toCouponStatus(resultCode);

        // Mirrors the lock in startPayment: only orders with pay detail release their coupon, with
        // the status from toCouponStatus.
        if (order.getPayDetail() != null) {
            order.getPayInfo().unlockCoupon(order, couponStatus);
        }
        sendPayResultBroadcast(result);
    }

    public void logPayError(RequestParams params, JSONObject errorResponse, int code) {
        JSONObject result = new JSONObject();
        try {
            // The request params and the status code, plus the error body when present, are
            // serialized to strings and sent as a "pay.order" event; a JSON failure is only
            // printed.
            result.put("params", params.toString());
            RequestParams response = new RequestParams();
            response.put("statusCode", code);
            if (errorResponse != null) {
                response.put("errorResponse", errorResponse.toString());
            }
            result.put("response", response.toString());
            EventReporter.report("pay.order", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getResultMessage(int code) {
        return PayResult.messageOf(code);
    }

    // 支付结果码转换为权益券状态
    private int toCouponStatus(int resultCode) {
        // Mapping: 9000 gives 0, 9001 or 9002 gives 3, 6001 gives 2, and any other code gives 1;
        // for example 4002 yields 1.
        if (resultCode == 9000) {
            return 0;
        }
        if (resultCode != 9001 && resultCode != 9002) {
            if (resultCode == 6001) {
                return 2;
            }
            return 1;
        }
        return 3;
    }

}
