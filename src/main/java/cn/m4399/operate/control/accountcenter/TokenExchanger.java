/*
 * Moves a login kept in older preferences over to the current session. migrateOldToken reads the
 * preference file yj_sdk_config, Base64-decodes its userinfo entry and takes the last 32
 * characters as an access token. exchangeToken posts that token to the server and, on code 200
 * with state and uid present, merges the returned account into the session. The caller's Runnable
 * runs after the request ends, whatever the outcome, or right away when no token is found.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class TokenExchanger {
    private Context appContext;

    public TokenExchanger(Context ctx) {
        appContext = OperateCenter.getInstance().getConfig().getAppContext();
    }

    /** 有旧 token 时先换成新登录态，完成（无论成败）后执行 then */
    public void migrateOldToken(final Runnable then) {
        String token = null;
        SharedPreferences config = null;
        try {
            config = appContext.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);

            // A missing entry (getString returns null), invalid Base64 or a decoded string shorter
            // than 32 characters throws here, is caught, and leaves token null.
            byte[] decodeStr = Base64.decode(config.getString("userinfo", null).getBytes(),
                    Base64.URL_SAFE);
            String res = new String(decodeStr);
            token = res.substring(res.length() - 32, res.length());
        } catch (Exception e) {
            Logger.warn("Unable to read old sdk token");
        }

        if (null != token) {
            exchangeToken(token, then);
        } else {
            then.run();
        }

        // Clearing runs right after the request is started, not when it ends, because the token is
        // already in the request; it also runs when decoding failed, as long as the preference
        // file was opened.
        if (null == config) {
            return;
        }
        // We don't need the old token any longer.
        config.edit().clear().commit();
    }

    private void exchangeToken(String accessToken, final Runnable then) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("accessToken", accessToken);

        Logger.debug("exchangeToken requested");

        client.post(ApiUrls.EXCHANGE_TOKEN, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A non-200 reply is only logged, and then still runs afterwards.
                if (null != response && response.optInt("code") == 200) {
                    saveUserInfo(response.optJSONObject("result"));
                } else {
                    Logger.debug("onSuccess: [ statusCode=" + statusCode +
                            ", response=" + response + "]");
                }
                then.run();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("onSuccess: [ statusCode=" + statusCode +
                        ", responseString=" + responseString + "]");
                then.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("onSuccess: [ statusCode=" + statusCode +
                        ", errorResponse=" + errorResponse + "]");
                then.run();
            }
        });
    }

    private void saveUserInfo(JSONObject userJson) {
        // A result with no state or uid is ignored and leaves the session unchanged.
        if (userJson == null
                || StringUtils.isEmpty(userJson.optString("state"))
                || StringUtils.isEmpty(userJson.optString("uid"))) {
            return;
        }

        OperateSession session = OperateSession.getInstance();
        session.getUserInfo().apply4399AccountJson(userJson);

        // The quitting flag is set only after the account has been merged, the same as after a
        // successful validation.
        AccountCenterManager.setQuitting(true);
    }
}
