package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.HttpTask;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayRequest;
import cn.m4399.operate.PayWebCallback;
import cn.m4399.operate.PaymentStep;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.List;

/**
 * WeChat pay implementation.
 */
public class WechatPayImpl extends WebPayImpl {

  public WechatPayImpl(FragmentActivity activity, int payChannel) {
    super(activity, payChannel);
    payProcessor = new PaymentStep();
  }

  /**
   * Both a captured url and leaving the page start showSmsTimer instead of ending the payment;
   * only onResult delivers a PayResult.
   */
  protected PayWebCallback dialogCallback = new PayWebCallback() {
    @Override
    public void onCaptureUrl(String entered) {
      showSmsTimer();
    }

    @Override
    public void onResult(int result, String msg) {
      PayResult payResult = new PayResult(payChannel, result, msg, WechatPayImpl.this.orderId,
          buildHint());
      onPayResult(payResult);
    }

    @Override
    public void onLeave() {
      showSmsTimer();
    }
  };

  /**
   * Joins the hint prefix string with payConfig.detail.hint, read each time a result is built.
   */
  private String buildHint() {
    return getString("m4399_rec_sms_hint_prefix") + payConfig.detail.hint;
  }

  private boolean isWechatAvailable() {
    PackageManager packageManager = activity.getPackageManager();
    Intent intent = new Intent();
    intent.setData(Uri.parse("weixin://"));

    try {
      PackageInfo wechatInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
      if (wechatInfo != null) {
        Logger.d("Wechat app installed: %s, %s, %s",
            wechatInfo.packageName, wechatInfo.versionName, wechatInfo.versionCode);

        if (canHandleIntent(activity, intent)) {
          Logger.d("Support weixin:// protocol");
          return true;
        } else {
          Toast.makeText(activity, ResourceUtils.getStringId("m4399_rec_wx_install_tips"),
              Toast.LENGTH_LONG).show();
          Logger.d("Do not Support weixin:// protocol");
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Logger.info("The package %s inquired not exist", "com.tencent.mm");
      Toast.makeText(activity, ResourceUtils.getStringId("m4399_rec_wx_install_tips"),
          Toast.LENGTH_LONG).show();
    }

    return false;
  }

  /**
   * True means startPay stops: an available payConfig shows its instruction dialog, otherwise the
   * answer is the negation of isPayAllowed.
   */
  private boolean checkAccountState() {
    if (payConfig.isAvailable()) {
      showInstructionDialog(payConfig.detail.instruction);
      return true;
    }

    return !isPayAllowed();
  }

  /**
   * The pay request: request an order, then show the pay page.
   *
   * @return always true.
   */
  @Override
  public boolean startPay() {
    // Prepare the pay, check whether the account paying is allowed.
    if (checkAccountState() || !isWechatAvailable()) {
      return true;
    }

    // The order reply carries "order" for the id and "url" for the page; optString turns a missing
    // key into an empty string.
    final RequestParams requestParams = buildParams(String.valueOf(payChannel), order);
    new HttpTask<>(activity, new PayRequest(requestParams),
        new HttpTask.Callback<JSONObject>() {
          @Override
          public void onResult(boolean success, int httpCode, String msg,
                               JSONObject response) {
            if (success) {
              orderId = response.optString("order");
              reportOrder();
              showPayDialog(payChannel, response.optString("url"));
            } else {
              logPayError(requestParams, response, httpCode);
              // 4002 ends with SERVER_ERROR; other failures only toast, as in WebPayImpl.
              if (httpCode == 4002) {
                onPayResult(PayResult.SERVER_ERROR);
              } else {
                // Prompt for the result.
                showErrorToast(msg);
              }
            }
          }
        }).start(getString("m4399_rec_on_processing"));
    return true;
  }

  @Override
  public void showPayDialog(final int payChannel, String msgBody) {
    GlassPayWebDialog wechatDialog = GlassPayWebDialog.newInstance(msgBody);
    wechatDialog.setCallback(dialogCallback);
    wechatDialog.show(activity.getSupportFragmentManager(), "GlassPayWebDialog");
  }

  /**
   * Left empty: the glass dialog is given dialogCallback, which never calls loadDisplayUrl, so
   * within this class nothing routes a response here.
   */
  @Override
  protected void handlePayResult(final String payCallbackUrl, JSONObject response) {
  }

  /**
   * The factory of {@link WechatPayImpl}.
   */
  public static class WechatPayFactory implements BasePay.PayFactory {
    @Override
    public BasePay create(FragmentActivity activity, int payChannel) {
      return new WechatPayImpl(activity, payChannel);
    }
  }

  /**
   * Resolves the intent against activities declaring the default category; an empty list means
   * nothing can open the scheme.
   */
  private boolean canHandleIntent(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> resolveInfos = packageManager
        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

    return resolveInfos.size() > 0;
  }
}
