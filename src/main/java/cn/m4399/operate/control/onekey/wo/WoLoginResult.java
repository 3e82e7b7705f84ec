/*
 * Parses the JSON string returned by the token request into a result code and message, plus an
 * access token, trace id and expiry read from a nested resultData object.
 */
package cn.m4399.operate.control.onekey.wo;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class WoLoginResult {
    /**
     * 返回码
     */
    long resultCode = 80104;
    /**
     * 接口返回说明，取号原因
     */
    private String resultMsg;
    /**
     * 用户身份加密的数据
     */
    String accessToken;
    /**
     * 取号请求跟踪码
     */
    private String traceId;
    /**
     * 到期时间
     */
    private long expiresIn;

    private WoLoginResult() {
    }

    static WoLoginResult parse(String s) {
        WoLoginResult result = new WoLoginResult();
        try {
            // Fields missing from valid JSON take the optLong and optString defaults of 0 or an
            // empty string. If the string is not valid JSON, resultCode keeps its initial 80104
            // and resultMsg holds the parser message.
            JSONObject obj = new JSONObject(s);
            result.resultCode = obj.optLong("resultCode");
            result.resultMsg = obj.optString("resultMsg");
            JSONObject data = obj.optJSONObject("resultData");
            if (data != null) {
                result.accessToken = data.optString("access_token");
                result.traceId = data.optString("traceId");
                result.expiresIn = data.optLong("expires_in");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.resultMsg = e.getMessage();
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "WoLoginResult{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiresIn=" + expiresIn +
                '}';
    }
}
