/*
 * QQ wallet channel built on BasePay. startPay checks that a handler for the QQ URI scheme is
 * installed, posts the order params to the server, stores and reports the returned order number,
 * then opens the returned mqqapi URL in the QQ app. Two seconds after the app starts, the SMS
 * timer fragment is shown, and its result goes to onPayResult. A server failure either ends the
 * flow through onPayResult or only shows a toast.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class QQPay extends BasePay {
    public static class QQPayFactory implements PayFactory {

        @Override
        public BasePay create(FragmentActivity activity, int payChannel) {
            return new QQPay(activity, payChannel);
        }
    }

    public QQPay(FragmentActivity activity, int payChannel) {
        super(activity, payChannel);
        // The processor is set here because BasePay.isPayAllowed calls it before any payment.
        payProcessor = new PaymentStep();
    }

    // QQ钱包判断是否安装
    private boolean isQQWalletInstalled() {
        String uriStr = "mqqapi://forward/url?src_type=web&style=default" +
                "&=1&version=1&url_prefix=" +
                "aHR0cHM6Ly9teXVuLnRlbnBheS5jb20vbXFxL3BheS9pbmRleC5zaHRtbD9zY2hlbWE9bTQ" +
                "zOTlzZGs6Ly9wb3JkZXI9MjAxNjA3MTIxOTQxMDczMzIzMzAwNyZhcHBfa" +
                "nVtcD0xJl93dj0xMDI3JnQ9MVYzZDY4OTZkZmQwN2M0YmMwNzA1ZDQ5OWVlYTU1ZDI=";
        Uri uri = Uri.parse(uriStr);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        PackageManager pm = activity.getPackageManager();
        // Counts as installed when some activity can handle a VIEW intent for the fixed mqqapi
        // URI; no package is checked here.
        if (intent.resolveActivity(pm) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 拉起QQ钱包支付
     */
    protected void launchQQWallet(final JSONObject result) {
        // The reply must carry a "url" starting with "mqqapi"; a null reply or any other URL shows
        // a server communication error.
        if (result != null && result.optString("url", "").startsWith("mqqapi")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.optString("url")));
            // Pinning the package sends the URL only to the QQ app; if it cannot start, the catch
            // reports the launch failure with the intent extras and reason, then shows the
            // not-supported toast.
            intent.setPackage("com.tencent.mobileqq");
            try {
                activity.startActivity(intent);
                final Handler handler = new Handler(activity.getMainLooper());
                // The timer is shown 2000 ms after launch, posted on the activity's main looper.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSmsTimer();
                    }

                }, 2000L);
            } catch (Exception e) {
                JSONObject desc = new JSONObject();
                try {
                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {
                        desc.put("params", bundle.toString());
                    }
                    desc.put("reason", e.toString());
                    EventReporter.report("pay.third.qq.launch_app", desc);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                ToastUtils.show(activity, ResourceUtils.getString("m4399_rec_qq_wallet_not_support"));
            }
        } else {
            String msg = getString("m4399_rec_result_server_communication_error");
            showErrorToast(msg);
        }
    }

    @Override
    public boolean startPay() {

        // BasePay.startPay returns false, so this branch always runs, and every path returns true.
        if (!super.startPay()) {
            if (!isQQWalletInstalled()) {
                Toast.makeText(activity, ResourceUtils.getString("m4399_rec_qq_wallet_not_support"), Toast.LENGTH_SHORT).show();
                return true;
            }
            // 调用服务器接口提交，并上报历史记录
            final RequestParams params = buildParams(String.valueOf(payChannel), order);
            new HttpTask<>(activity, new PayRequest(params), new HttpTask.JsonCallback<JSONObject>() {
                @Override
                public void onResult(boolean success, int statusCode, String desc, JSONObject result) {
                    if (success) {
                        // orderId must be set before reportOrder and the later SMS timer, which
                        // both read it.
                        orderId = result.optString("order");
                        reportOrder();
                        launchQQWallet(result);

                    } else {
                        logPayError(params, result, statusCode);

                        // Status 4002 ends the payment with SERVER_ERROR through onPayResult,
                        // which also unlocks any coupon; other failures only show a toast.
                        if (statusCode == 4002) {
                            onPayResult(PayResult.SERVER_ERROR);
                        } else {
                            String msg = getString("m4399_rec_result_server_communication_error");
                            showErrorToast(msg);
                        }
                    }
                }

            }).start(getString("m4399_rec_on_processing"));
            return true;
        }
        return true;
    }
}
