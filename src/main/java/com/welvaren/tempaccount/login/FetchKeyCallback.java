/*
 * Handles the HTTP response for the network key request and turns it into one KeyCallback result,
 * either a received key or a failure with a negative code. Results are dropped when the request
 * was cancelled.
 */
package com.welvaren.tempaccount.login;

import android.text.TextUtils;

import com.welvaren.tempaccount.login.callback.HttpCallback;
import com.welvaren.tempaccount.login.callback.KeyCallback;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.HttpErrors;
import com.welvaren.xutils.TextChecks;
import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

class FetchKeyCallback extends HttpCallback {
    
    final TempAccountServiceImpl service;
    
    final KeyCallback callback;

    FetchKeyCallback(TempAccountServiceImpl service, KeyCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        Logger.debug("getKeyFromNet = " + getRequestInfo());
    }
    
    @Override
    public void onFailure(HttpException error, String msg) {
        super.onFailure(error, msg);
        
        // Failure is reported before the cancel check, so cancelled requests are still reported.
        reportFailure("tempAccount", error, msg);
        if (isCancelled()) {
            return;
        }
        
        if (callback != null) {
            // -5 marks a transport failure; the raw library message is passed on.
            callback.onFailed(-5, msg);
        }
    }

    @Override
    public void onSuccess(ResponseInfo rsp) {
        super.onSuccess(rsp);
        if (isCancelled()) {
            return;
        }
        
        String result = (String) rsp.result;
        Logger.debug("getKeyFromNet succeed = " + result);
        
        // An HTML body means an error page rather than JSON; when a status code is found in the
        // page, its localized description is appended to the message.
        if (TextChecks.isHtmlPage(result)) {
            if (callback != null) {
                int errorCode = HttpErrors.statusCodeOf(result);
                String tipMessage = "";
                if (errorCode > 0) {
                    tipMessage = HttpErrors.describe(service.context, errorCode);
                }
                callback.onFailed(-6, "get data failed, please check your network\n" + tipMessage);
            }
            return;
        }
        
        if (TextChecks.isNotBlank(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // A server error object gives -21 with error_msg, or an empty message when that
                // field is absent.
                if (json.has("error_code")) {
                    String errorMsg = "";
                    if (json.has("error_msg")) {
                        errorMsg = json.getString("error_msg");
                    }
                    if (callback != null) {
                        callback.onFailed(-21, errorMsg);
                    }
                } else {
                    // getString throws if sykey is missing, which lands in the catch and ends as
                    // -99 with the raw body.
                    String key = json.getString("sykey");
                    if (callback != null) {
                        if (TextUtils.isEmpty(key)) {
                            callback.onFailed(-22, "the key from net is empty");
                        } else {
                            callback.onKeyReceived(key);
                        }
                    }
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // Reached for a blank body or unparsable JSON; the raw result is the message.
        if (callback != null) {
            callback.onFailed(-99, result);
        }
    }
}
