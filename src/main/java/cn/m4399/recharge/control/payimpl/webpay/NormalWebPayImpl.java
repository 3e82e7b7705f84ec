/*
 * Shows the pay page in a NormalPayWebDialog wired to the inherited webCallback, then turns the
 * JSON that WebPayImpl.loadDisplayUrl fetches from a captured result url into one PayResult. The
 * order id comes from the base class, and a nested factory builds instances for a channel.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.StringUtils;
import cn.m4399.recharge.model.PayResult;

import org.json.JSONObject;

/**
 * Web payment whose pay page is shown in a {@link NormalPayWebDialog}.
 */
public class NormalWebPayImpl extends WebPayImpl {
  public NormalWebPayImpl(FragmentActivity activity, int payChannel) {
    super(activity, payChannel);
  }

  @Override
  public void showPayDialog(final int payChannel, String msgBody) {
    NormalPayWebDialog dialog = NormalPayWebDialog.newInstance(false, msgBody, payChannel);
    dialog.setCallback(webCallback);
    dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
  }

  @Override
  protected void handlePayResult(final String payCallbackUrl, JSONObject response) {
    int resultCode;
    String msg;
    // A captured url carrying "msg=" forces the error branch, e.g. ".../result?order=7&msg=x"
    // yields code 7001 even when stat is success.
    boolean isResponseError = StringUtils.contains(payCallbackUrl, "msg=");

    // Parse the pay result.
    if (response == null) {
      resultCode = 7001;
      msg = getResultMessage(resultCode);
    } else if (response.optString("stat").equals("success")
        && response.optString("order_stat").equals("1") && !isResponseError) {
      // Code 9000 needs all three: stat "success", order_stat "1" and no "msg=" in the url.
      resultCode = 9000;
      msg = getResultMessage(resultCode);
    } else if (!isResponseError) {
      // The message returned by the server only shows for ResultCode(7001).
      resultCode = 0;
      msg = "";
    } else {
      resultCode = 7001;
      // Prefers the server's msg field; a missing or JSON-null msg falls back to the stock text
      // for 7001.
      msg = (response.has("msg") && !response.isNull("msg"))
          ? response.optString("msg") : getResultMessage(resultCode);
    }

    // Build pay result.
    PayResult result = new PayResult(payChannel, resultCode, msg, orderId, null);

    onPayResult(result);
  }

  /**
   * The factory of {@link NormalWebPayImpl}.
   */
  public static class NormalWebPayFactory implements BasePay.PayFactory {
    @Override
    public BasePay create(FragmentActivity activity, int payChannel) {
      return new NormalWebPayImpl(activity, payChannel);
    }
  }
}
