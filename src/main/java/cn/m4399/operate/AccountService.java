/*
 * Fetches the SDK configuration from the server and keeps the last good result in private
 * SharedPreferences. requestConfig posts the game key, the device JSON and the SDK version. A
 * reply counts as good only when it has code 200 and a result object; that object is saved and
 * then passed on. A bad reply or any network failure goes through one fallback, which answers from
 * the saved copy when useCache is true and otherwise reports failure. loadConfig only adapts an
 * SdkConfigCallback to the ConfigCallback shape.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取 SDK 配置（游戏信息与运营配置 operate_config）。成功的配置保存在本地，
 * 请求失败且允许使用缓存时，以上次保存的配置作答。
 */
public class AccountService {
    private static final String CACHE_FILE = "m4399_sdk_config";
    private static final String CACHE_KEY = "config";

    public interface SdkConfigCallback {
        void onConfigLoaded(JSONObject config);

        void onFailure();
    }

    public interface ConfigCallback {
        void onSuccess(JSONObject config);

        void onFailure();
    }

    private final SharedPreferences cache;

    public AccountService(Context context) {
        // Holding the application context keeps the service from retaining an Activity. The
        // preferences file persists across launches, which makes the offline fallback possible.
        cache = context.getApplicationContext().getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Uses the same request and fallback as requestConfig, with onSuccess mapped to
     * onConfigLoaded.
     */
    public void loadConfig(boolean useCache, final SdkConfigCallback callback) {
        requestConfig(useCache, new ConfigCallback() {
            @Override
            public void onSuccess(JSONObject config) {
                callback.onConfigLoaded(config);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    public void requestConfig(final boolean useCache, final ConfigCallback callback) {
        RequestParams params = new RequestParams();
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("sdk_version", OperateSession.getInstance().getSdkVersion());
        Logger.debug("requestConfig: " + params);

        new ApiHttpClient().post(ApiUrls.SDK_CONFIG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response == null ? null : response.optJSONObject("result");
                if (result != null && response.optInt("code") == 200) {
                    // Each good reply overwrites the saved copy, so the fallback returns the
                    // latest config that passed this check.
                    cache.edit().putString(CACHE_KEY, result.toString()).apply();
                    callback.onSuccess(result);
                } else {
                    Logger.warn("requestConfig, bad response: %s", response);
                    fail();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.warn("requestConfig, onFailure: [%d, %s]", statusCode, responseString);
                fail();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.warn("requestConfig, onFailure: [%d, %s]", statusCode, errorResponse);
                fail();
            }

            private void fail() {
                // Reached from all three failure paths. With useCache false, a saved copy is
                // ignored even if one exists; a saved string that no longer parses is logged and
                // treated as no cache.
                String saved = cache.getString(CACHE_KEY, null);
                if (useCache && saved != null) {
                    try {
                        callback.onSuccess(new JSONObject(saved));
                        return;
                    } catch (JSONException e) {
                        Logger.warn("requestConfig, bad cache: %s", e.getMessage());
                    }
                }
                callback.onFailure();
            }
        });
    }
}
