/*
 * Parsed pre-login reply: result code, message, operator, masked phone number and access token.
 */
package cn.m4399.operate.control.onekey.wo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联通取号（预登录）结果
 */
class WoPreLoginResult {
    /**
     * Stays as the code when resultCode is missing or the JSON does not parse.
     */
    long code = 80104;
    String message;
    String operator;
    String desensitisedPhone;
    String token;

    static WoPreLoginResult parse(String s) {
        WoPreLoginResult result = new WoPreLoginResult();
        try {
            JSONObject obj = new JSONObject(s);
            result.code = obj.optLong("resultCode", result.code);
            result.message = obj.optString("resultMsg");
            JSONObject data = obj.optJSONObject("resultData");
            if (data != null) {
                result.desensitisedPhone = data.optString("mobile");
                result.token = data.optString("accessCode");
                // The operator defaults to CU only when resultData exists without operatorType;
                // with no resultData it stays null.
                result.operator = data.optString("operatorType", "CU");
            }
        } catch (JSONException e) {
            // On a parse error the message holds the exception text and the code keeps its
            // default.
            result.message = e.getMessage();
        }
        return result;
    }

    boolean isSuccess() {
        // Success needs code 0 and a non-empty token; code 0 without a token still fails.
        return code == 0 && token != null && token.length() > 0;
    }

    @Override
    public String toString() {
        // The token is not printed.
        return "WoPreLoginResult{code=" + code + ", message=" + message + ", operator=" + operator
                + ", phone=" + desensitisedPhone + "}";
    }
}
