/*
 * Sends heartbeat GET requests and turns each response into an AntiCode plus either a result
 * object or an error message for a HeartbeatCallback. A RequestBuilder collects the URL, query
 * parameters and callback; sendHeartbeat reads them when the request is made.
 */
package cn.m4399.operate.control.anti;

import android.text.TextUtils;

import cn.m4399.operate.ApiHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

class HeartbeatClient {
    private final ApiHttpClient http = new ApiHttpClient();

    // Send heart-beat with the params of the builder.
    void sendHeartbeat(final RequestBuilder builder) {
        // Without a URL or callback no request is made and nothing is reported.
        if (TextUtils.isEmpty(builder.url) || builder.callback == null) {
            return;
        }
        http.get(builder.url, builder.params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AntiLog.log("heartbeart request code=%s", response.optInt("code"));

                int code = response.optInt("code");
                AntiCode antiCode = AntiCode.fromCode(code);
                String message = response.optString("message");
                JSONObject result = response.optJSONObject("result");
                if (result == null) {
                    builder.callback.onError(antiCode, message);
                } else {
                    builder.callback.onResult(antiCode, result);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String t, Throwable th) {
                AntiLog.log("heartbeart request %s", t);
                builder.callback.onError(AntiCode.NETWORK_ERR, t);
            }

            // A failure while parsing JSON is reported as JSON_ERR.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable jsonException,
                                  JSONObject response) {
                builder.callback.onError(AntiCode.JSON_ERR, jsonException.getMessage());
                AntiLog.log("heartbeart request %s", response);
            }
        });
    }


    /**
     * Builder mode for request params.
     */
    static class RequestBuilder {
        private HeartbeatCallback callback;
        private String url;
        private RequestParams params = new RequestParams();

        RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        RequestBuilder putLongParam(String key, long value) {
            params.put(key, value);
            return this;
        }

        RequestBuilder putStringParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        RequestBuilder setCallback(HeartbeatCallback callback) {
            this.callback = callback;
            return this;
        }

    }

    // Response callback interface for heart-beat client.
    interface HeartbeatCallback {
        void onResult(AntiCode code, JSONObject result);

        void onError(AntiCode code, String msg);
    }
}
