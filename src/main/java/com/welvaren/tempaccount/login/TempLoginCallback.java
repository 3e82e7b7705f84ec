package com.welvaren.tempaccount.login;

import android.util.Log;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.login.callback.HttpCallback;
import com.welvaren.tempaccount.login.callback.TempLoginCallbackListener;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.b.b;
import com.welvaren.xutils.c.i;
import com.welvaren.xutils.d_2;
import com.welvaren.xutils.e_2;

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
    public void onFailure(b error, String msg) {
        super.onFailure(error, msg);
        
        reportFailure("temp", error, msg);
        if (isCancelled()) {
            return;
        }
        String tipMessage = "";
        int errorCode = d_2.a(msg);
        if (errorCode > 0) {
            tipMessage = d_2.a(service.context, errorCode);
        }
        if (callback != null) {
            callback.onFailed(-5, tipMessage);
        }
    }
    
    @Override
    public void onSuccess(i rsp) {
        super.onSuccess(rsp);
        
        reportSuccess("temp", rsp);
        if (isCancelled()) {
            return;
        }
        String result = (String) rsp.a;
        Logger.debug("startTempLogin succeed = " + result);
        if (e_2.c(result)) {
            if (callback != null) {
                int errorCode = d_2.a(result);
                String tipMessage = "";
                if (errorCode > 0) {
                    tipMessage = d_2.a(service.context, errorCode);
                }
                callback.onFailed(-6, tipMessage);
            }
            return;
        }
        
        if (e_2.b(result)) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("error_code")) {
                    int error = json.getInt("error_code");
                    if (error == 104 && json.has("bind_account")) {
                        String bindAccount = json.getString("bind_account");
                        if (callback != null) {
                            callback.onSuccess(new TempUser("", "", bindAccount));
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onFailed(-31, "" + service.describeBindError(error));
                    }
                    return;
                } else if (json.has("suid")) {
                    String suid = json.getString("suid");
                    String username = "";
                    if (json.has("username")) {
                        username = json.getString("username");
                    }
                    if (e_2.b(suid)) {
                        if (callback != null) {
                            callback.onSuccess(new TempUser(suid, username, ""));
                        }
                    } else {
                        Log.i("", "temp suid is empty");
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        
        if (callback != null) {
            callback.onFailed(-99, "");
        }
    }
}
