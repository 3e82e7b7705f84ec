// Stand-in for China Unicom's one-key login SDK (com.unicom.xiaowo.account.shield.UniAccountHelper).
// Pre-login reads the SIM's number and operator from TelephonyManager: a Unicom SIM with a number gives a
// masked phone number and an access code; getLoginToken turns a known access code into a token.
// Everything else, or refuse(true), gives a refusal. Results arrive on the main looper.
package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UniAccountHelper {
    private static final UniAccountHelper instance = new UniAccountHelper();
    private static boolean refusing;

    private final Map<String, String> accessCodes = new HashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int connectTimeout;

    public static UniAccountHelper getInstance() {
        return instance;
    }

    /**
     * 让 SDK 拒绝之后的取号与取 token（模拟运营商拒绝）
     */
    public static void refuse(boolean refuse) {
        refusing = refuse;
    }

    public void setTimeout(int connectTimeout, int readTimeout, int totalTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * 取号（预登录）
     */
    public void getLoginPhone(Context context, ResultListener listener) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        String phone = null;
        try {
            phone = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            phone = null;
        }
        if (phone != null && phone.startsWith("+86")) {
            phone = phone.substring(3);
        }
        boolean unicom = "46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator);
        if (refusing || !unicom || phone == null || phone.length() != 11) {
            post(listener, result(80103, refusing ? "refused" : "not a China Unicom SIM with a number", null));
            return;
        }
        String accessCode = UUID.randomUUID().toString().replace("-", "");
        accessCodes.put(accessCode, phone);
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", phone.substring(0, 3) + "****" + phone.substring(7));
            data.put("accessCode", accessCode);
            data.put("operatorType", "CU");
            data.put("timeout", connectTimeout);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(listener, result(0, "success", data));
    }

    /**
     * 用取号得到的 accessCode 换登录 token
     */
    public void getLoginToken(Context context, String accessCode, ResultListener listener) {
        String phone = accessCodes.get(accessCode);
        if (refusing || phone == null) {
            post(listener, result(80104, refusing ? "refused" : "unknown access code", null));
            return;
        }
        JSONObject data = new JSONObject();
        try {
            // token = "CU" + Base64(手机号:accessCode)，平台服务端可从中取出手机号
            data.put("access_token", "CU" + Base64.encodeToString((phone + ":" + accessCode).getBytes(), Base64.NO_WRAP));
            data.put("traceId", accessCode);
            data.put("expires_in", 600);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(listener, result(0, "success", data));
    }

    private static String result(long code, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", code);
            json.put("resultMsg", msg);
            if (data != null) {
                json.put("resultData", data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private void post(final ResultListener listener, final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json);
            }
        });
    }
}
