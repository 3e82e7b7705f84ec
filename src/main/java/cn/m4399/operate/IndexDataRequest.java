/*
 * Fetches home-page data for an activity. buildParams gathers the device, login state, game key
 * and SDK version from OperateSession. request posts any flat JSON object, such as that one, as
 * form fields to a given URL. deliver hands one AuthResult for each outcome to the callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.Iterator;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 请求用户中心首页数据。结果码：0 成功（data 为 result 对象），2 网络不通，5 服务器不可用。
 */
public class IndexDataRequest {
    public interface Callback {
        void onResult(AuthResult result);
    }

    private final Activity activity;
    private final Callback callback;

    public IndexDataRequest(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public JSONObject buildParams() {
        JSONObject params = new JSONObject();
        // Any failure, such as a missing session or user info, is only logged; fields put before
        // it stay, so the result may be partial.
        try {
            OperateSession session = OperateSession.getInstance();
            params.put("device", session.buildJsonWithUserUid());
            params.put("state", session.getUserInfo().getState());
            params.put("game_key", session.getGameInfo().getGameKey());
            params.put("sdk_version", session.getSdkVersion());
        } catch (Exception e) {
            Logger.warn("build index params failed: %s", e.getMessage());
        }
        return params;
    }

    public void request(String url, JSONObject object) {
        RequestParams params = new RequestParams();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is sent in its string form, so a nested object goes out as JSON text.
            params.put(key, object.optString(key));
        }
        new ApiHttpClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only code 200 gives status 0 with the result object; any other server code maps
                // to 5 with the server message.
                if (response.optInt("code") == 200) {
                    deliver(new AuthResult(0, true, response.optString("message"), response.optJSONObject("result")));
                } else {
                    deliver(new AuthResult(5, false, response.optString("message")));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Status 0 means no HTTP reply arrived and maps to 2; any HTTP error status maps
                // to 5, so 502 gives 5.
                deliver(new AuthResult(statusCode == 0 ? 2 : 5, false, String.valueOf(throwable)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                deliver(new AuthResult(statusCode == 0 ? 2 : 5, false, String.valueOf(throwable)));
            }
        });
    }

    private void deliver(AuthResult result) {
        Logger.debug("index data of %s: %s", activity.getClass().getSimpleName(), result);
        // A null callback is allowed; the result is then only logged.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
