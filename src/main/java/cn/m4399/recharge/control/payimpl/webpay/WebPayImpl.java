/*
 * Drives a web payment in two requests. startPay asks the server for a pay url, takes the order id
 * from it and hands the body to the subclass dialog via showPayDialog. The dialog then reports
 * through webCallback, and a captured url goes to loadDisplayUrl, which fetches it as JSON behind
 * a progress dialog and passes the body to the subclass's handlePayResult. Every outcome funnels
 * into onPayResult with the channel and the orderId set just before the dialog is shown.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.BasePay;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.HttpTask;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayUrlRequest;
import cn.m4399.operate.PayWebCallback;
import cn.m4399.operate.PaymentStep;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the web payments.
 */
public abstract class WebPayImpl extends BasePay {
  /**
   * Held so onFinish can dismiss the dialog opened in onStart; null until the first fetch starts.
   */
  protected FtnnProgressDialog progressDialog;

  public WebPayImpl(FragmentActivity activity, int payChannel) {
    super(activity, payChannel);
    payProcessor = new PaymentStep();
  }

  /**
   * Bridge the subclass dialogs report to: a captured url triggers a result fetch, a direct result
   * is passed through with its code, and leaving the page yields code 9002 with the leave message.
   */
  protected PayWebCallback webCallback = new PayWebCallback() {
    @Override
    public void onCaptureUrl(String url) {
      loadDisplayUrl(url);
    }

    @Override
    public void onResult(int resultCode, String msg) {
      PayResult payResult = new PayResult(payChannel, resultCode, msg, orderId, "");
      onPayResult(payResult);
    }

    @Override
    public void onLeave() {
      PayResult result = new PayResult(payChannel, 9002,
          ResourceUtils.getString("m4399_rec_result_leave_wap"), orderId, "");
      onPayResult(result);
    }
  };

  /**
   * Requests {@code url} and passes the JSON response to {@link #handlePayResult(String, JSONObject)}.
   */
  protected void loadDisplayUrl(final String url) {
    Logger.info("WebPayImpl, onCaptureAcDisplayUrl: " + url);
    new AsyncHttpClient().get(url, new JsonHttpResponseHandler() {
      @Override
      public void onStart() {
        super.onStart();
        progressDialog = FtnnProgressDialog
            .showProgress(activity, BasePay.getString("m4399_rec_on_parsing_result"));
      }

      // Both failure overloads end the same way, so a bad status or a body that is not a JSON
      // object gives code 3003 instead of reaching handlePayResult.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        Logger.info("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode +
            ", errorResponse=" + errorResponse + "]");
        // Report the error to user.
        showFailure();
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        Logger.info("onCaptureAcDisplayUrl, onSuccess: [ statusCode=" + statusCode +
            ", response=" + response + "]");
        // The original url is passed along so the subclass can inspect its query, such as the
        // "msg=" check.
        handlePayResult(url, response);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        Logger.info("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode +
            ", responseString=" + responseString + "]");
        // Report the error to user.
        showFailure();
      }

      private void showFailure() {
        PayResult payResult = new PayResult(payChannel, 3003,
            PayResult.messageOf(3003), orderId, null);
        onPayResult(payResult);
      }

      @Override
      public void onFinish() {
        // onFinish runs after success or failure, so the progress dialog closes on both paths.
        super.onFinish();
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
      }
    });
  }

  @Override
  public boolean startPay() {
    // Requests a pay url only when the base startPay returns false; either way the method returns
    // true.
    if (!super.startPay()) {
      final RequestParams requestParams = buildParams(String.valueOf(payChannel), order);
      // The pay request: request the payment url.
      new HttpTask<>(activity, new PayUrlRequest(requestParams), new HttpTask.Callback<String>() {
        @Override
        public void onResult(boolean success, int httpCode, String msg,
                             String urlBody) {
          if (success) {
            // The order id is the text between "order=" and the next "&", e.g.
            // "pay?order=A12&sign=x" gives "A12".
            orderId = StringUtils.substringBetween(urlBody, "order=", "&");
            reportOrder();
            showPayDialog(payChannel, urlBody);
          } else {
            // Log a pay error event for analytics.
            JSONObject jsonObject = new JSONObject();
            // Builds a "pay.order" analytics event from the request params and a
            // RequestParams-encoded status, message and body; a JSONException is printed and
            // skipped so the user prompt below still runs.
            try {
              jsonObject.put("params", requestParams.toString());

              RequestParams response = new RequestParams();
              response.put("statusCode", httpCode);
              response.put("errorResponse", msg);
              response.put("url", urlBody);

              jsonObject.put("response", response.toString());
              EventReporter.report("pay.order", jsonObject);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // Code 4002 ends the payment with PayResult.SERVER_ERROR; any other failure only shows
            // a toast and delivers no result.
            if (httpCode == 4002) {
              onPayResult(PayResult.SERVER_ERROR);
            } else {
              // Prompt for the result.
              showErrorToast(msg);
            }
          }
        }
      }).start(ResourceUtils.getString("m4399_rec_on_processing"));
    }
    return true;
  }

  /**
   * Shows the payment dialog.
   *
   * @param payChannel The pay channel.
   * @param msgBody    The message body.
   */
  public abstract void showPayDialog(int payChannel, String msgBody);

  /**
   * Parse the pay result.
   *
   * @param payCallbackUrl The requested pay result url
   * @param response       The JSON response, or null
   */
  protected abstract void handlePayResult(final String payCallbackUrl, JSONObject response);
}
