/*
 * Turns the temp login response into one listener result: a TempUser on success, or a negative
 * code with a message. A response reporting the device as already bound also counts as success,
 * carrying the bound account instead of a suid.
 */
package com.welvaren.tempaccount.login;

import android.util.Log;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.login.callback.HttpCallback;
import com.welvaren.tempaccount.login.callback.TempLoginCallbackListener;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.HttpErrors;
import com.welvaren.xutils.TextChecks;
import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

class TempLoginCallback extends HttpCallback {

    final TempAccountServiceImpl service;
    
    final TempLoginCallbackListener callback;

    TempLoginCallback(TempAccountServiceImpl service, TempLoginCallbackListener callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        Logger.debug("startTempLogin = " + getRequestInfo());
    }
    
    @Override
    public void onFailure(HttpException error, String msg) {
        super.onFailure(error, msg);
        
        // Reported even when cancelled; the listener is skipped afterwards.
        reportFailure("temp", error, msg);
        if (isCancelled()) {
            return;
        }
        String tipMessage = "";
        // The status code is parsed from the library message; without one the listener gets -5
        // with an empty message.
        int errorCode = HttpErrors.statusCodeOf(msg);
        if (errorCode > 0) {
            tipMessage = HttpErrors.describe(service.context, errorCode);
        }
        if (callback != null) {
            callback.onFailed(-5, tipMessage);
        }
    }
    
    @Override
    public void onSuccess(ResponseInfo rsp) {
        super.onSuccess(rsp);
        
        // Success is reported before the cancel check, so it also covers cancelled requests.
        reportSuccess("temp", rsp);
        if (isCancelled()) {
            return;
        }
        String result = (String) rsp.result;
        Logger.debug("startTempLogin succeed = " + result);
        if (TextChecks.isHtmlPage(result)) {
            if (callback != null) {
                int errorCode = HttpErrors.statusCodeOf(result);
                String tipMessage = "";
                if (errorCode > 0) {
                    tipMessage = HttpErrors.describe(service.context, errorCode);
                }
                callback.onFailed(-6, tipMessage);
            }
            return;
        }
        
        if (TextChecks.isNotBlank(result)) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("error_code")) {
                    int error = json.getInt("error_code");
                    // Error 104 with a bind_account field means the device is bound; the account
                    // goes in the third TempUser field, so {"error_code":104,"bind_account":"a1"}
                    // gives TempUser("", "", "a1").
                    if (error == 104 && json.has("bind_account")) {
                        String bindAccount = json.getString("bind_account");
                        if (callback != null) {
                            callback.onSuccess(new TempUser("", "", bindAccount));
                        }
                        return;
                    }
                    if (callback != null) {
                        // Other codes, and 104 without bind_account, fail with -31 and the
                        // describeBindError text; 106 yields its fixed text, 103 an empty one.
                        callback.onFailed(-31, "" + service.describeBindError(error));
                    }
                    return;
                } else if (json.has("suid")) {
                    // username is optional and defaults to empty.
                    String suid = json.getString("suid");
                    String username = "";
                    if (json.has("username")) {
                        username = json.getString("username");
                    }
                    if (TextChecks.isNotBlank(suid)) {
                        if (callback != null) {
                            callback.onSuccess(new TempUser(suid, username, ""));
                        }
                    } else {
                        Log.i("", "temp suid is empty");
                        if (callback != null) {
                            // A present but blank suid is still delivered as success, with a null
                            // user.
                            callback.onSuccess(null);
                        }
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        
        // Reached for a blank body, JSON with neither error_code nor suid, or a parse error such
        // as a non-numeric error_code.
        if (callback != null) {
            callback.onFailed(-99, "");
        }
    }
}
