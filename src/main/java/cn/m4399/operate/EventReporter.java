/*
 * Sends one named event with its JSON data and the device info to the event-report endpoint, fire
 * and forget; the caller never gets a result.
 */
package cn.m4399.operate;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 具名事件上报（登录、支付、拉起应用等环节的异常与结果），异步发送，结果只记日志
 */
public class EventReporter {

    public static void report(final String event, JSONObject data) {
        RequestParams params = new RequestParams();
        params.put("event", event);
        // String.valueOf turns null data into the text "null" instead of failing.
        params.put("data", String.valueOf(data));
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        Logger.debug("report event %s: %s", event, data);
        new ApiHttpClient().post(ApiUrls.EVENT_REPORT_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Logs the reply's code field, which is 0 when it is absent.
                Logger.debug("event %s reported: %s", event, response.optInt("code"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Only the HTTP status is logged; nothing is retried.
                Logger.warn("event %s not reported: %s", event, statusCode);
            }
        });
    }
}
