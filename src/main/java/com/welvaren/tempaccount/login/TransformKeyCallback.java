/*
 * Handles the response that converts the game key into client credentials and gives the listener
 * either both values or a negative code. Cancelled requests get no result.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.login.callback.HttpCallback;
import com.welvaren.tempaccount.login.callback.TransformKeyCallbackListener;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.HttpErrors;
import com.welvaren.xutils.TextChecks;
import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

class TransformKeyCallback extends HttpCallback {
    
    final TempAccountServiceImpl service;
    
    final TransformKeyCallbackListener callback;

    TransformKeyCallback(TempAccountServiceImpl service, TransformKeyCallbackListener callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        Logger.debug("transform key = " + getRequestInfo());
    }
    
    @Override
    public void onFailure(HttpException error, String msg) {
        super.onFailure(error, msg);
        
        // Reported even when cancelled.
        reportFailure("temp", error, msg);
        if (isCancelled()) {
            return;
        }
        
        String tipMessage = "";
        // A status code parsed from the message becomes a localized tip; otherwise -5 comes with
        // an empty message.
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
        if (isCancelled()) {
            return;
        }
        
        String result = (String) rsp.result;
        Logger.debug("transform key succeed = " + result);
        
        // An HTML error page gives -6, with a status description when the page has a code.
        if (TextChecks.isHtmlPage(result)) {
            if (callback != null) {
                int errorCode = HttpErrors.statusCodeOf(result);
                String tipMessage = "";
                if (errorCode > 0) {
                    tipMessage = HttpErrors.describe(service.context, errorCode);
                }
                callback.onFailed(-6, tipMessage);
            }
        } else if (TextChecks.isBlank(result)) {
            // A blank body is a -41 failure here, unlike the other two callbacks, which use -99
            // for it.
            if (callback != null) {
                callback.onFailed(-41, "");
            }
        } else {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("error_code")) {
                    int error = json.getInt("error_code");
                    // Here 2000 in error_code means success; any other code gives -41 with
                    // describeGameError, so 1004 yields its fixed text and 500 yields "500".
                    if (error != 2000) {
                        
                        if (callback != null) {
                            callback.onFailed(-41, service.describeGameError(error));
                        }
                        
                    } else {
                        // Success needs a msg object with client_id and client_key; if any of them
                        // is missing, getString throws and the result ends as -99.
                        JSONObject msgBody = json.getJSONObject("msg");
                        String clientId = msgBody.getString("client_id");
                        String clientKey = msgBody.getString("client_key");
                        if (callback != null) {
                            callback.onSuccess(clientId, clientKey);
                        }
                    }
                } else {
                    if (callback != null) {
                        // JSON without error_code is not treated as success.
                        callback.onFailed(-41, "result is not expect");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                
                if (callback != null) {
                    // Malformed JSON and missing fields both end here with -99 and an empty
                    // message.
                    callback.onFailed(-99, "");
                }
                
            }
        }
    }
}
